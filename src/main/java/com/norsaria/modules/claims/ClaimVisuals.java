/*
 * Builds per-player previews of claim borders. show finds the border columns of each box that lie
 * within a radius of the player and picks a surface height for each. It caches dust particle
 * points, spawns block displays that only that viewer can see, and stores the result as a session
 * keyed by the player's UUID. tick replays the cached particles and ends sessions that have
 * expired, whose player is offline, or whose player changed world. hide, clear and the quit and
 * world-change handlers remove the displays. Settings are read from the "visual" config section on
 * every call.
 */
package com.norsaria.modules.claims;

import com.norsaria.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Shows claim borders to a single player with particles and temporary block
 * displays that only that player can see.
 */
final class ClaimVisuals implements Listener {
    /**
     * key() gives the lower-case name used to find "styles.<key>" in the config, so CONFLICT reads
     * "styles.conflict".
     */
    enum Style {
        OWN, TRUSTED, OTHER, ADMIN, SELECTION, CONFLICT, RESIZE;
        String key() { return name().toLowerCase(Locale.ROOT); }
    }
    /**
     * Bounds are inclusive block coordinates; showCorner passes min equal to max to mark a single
     * column.
     */
    record Box(int minX, int minZ, int maxX, int maxZ, Style style) {
        static Box of(Claim claim, Style style) { return new Box(claim.minX(), claim.minZ(), claim.maxX(), claim.maxZ(), style); }
    }

    private record Point(double x, double y, double z, Particle.DustOptions dust) {}
    /**
     * Holds one player's preview: points are redrawn by tick, displays are removed through remove,
     * until is an epoch-millisecond deadline, and world is compared by name in tick.
     */
    private static final class Session {
        final String world;
        final List<Point> points = new ArrayList<Point>();
        final List<BlockDisplay> displays = new ArrayList<BlockDisplay>();
        final long until;
        Session(String world, long until) { this.world = world; this.until = until; }
    }

    private final ClaimsModule module;
    /**
     * Each spawned display carries this key with the byte 1 in its persistent data.
     */
    private final NamespacedKey displayKey;
    private final Map<UUID, Session> sessions = new HashMap<UUID, Session>();

    ClaimVisuals(ClaimsModule module) {
        this.module = module;
        displayKey = module.plugin().key("claim_visual");
    }

    /**
     * Creates the section when it is absent, so callers never get null and every getter falls back
     * to its default.
     */
    private ConfigurationSection cfg() {
        ConfigurationSection c = module.config().getConfigurationSection("visual");
        return c != null ? c : module.config().createSection("visual");
    }

    /**
     * Admin claims win over ownership, and ownership wins over trust.
     */
    Style styleFor(Player player, Claim claim) {
        if (claim.isAdmin()) return Style.ADMIN;
        if (claim.isOwner(player.getUniqueId())) return Style.OWN;
        return claim.trustOf(player.getUniqueId()) != null ? Style.TRUSTED : Style.OTHER;
    }

    void show(Player player, Claim claim, Style style) { show(player, List.of(Box.of(claim, style))); }

    /**
     * The radius is at least 8. Claims overlapping the square from player-radius to player+radius
     * are shown, and an empty result just hides any current preview.
     */
    void showNearby(Player player) {
        int radius = Math.max(8, cfg().getInt("nearby-radius", 64));
        Location at = player.getLocation();
        List<Claim> claims = module.manager().overlapping(player.getWorld().getName(),
                at.getBlockX() - radius, at.getBlockZ() - radius, at.getBlockX() + radius, at.getBlockZ() + radius, null);
        List<Box> boxes = new ArrayList<Box>();
        for (Claim claim : claims) boxes.add(Box.of(claim, styleFor(player, claim)));
        if (boxes.isEmpty()) hide(player); else show(player, boxes);
    }

    void showCorner(Player player, int x, int z, Style style) { show(player, List.of(new Box(x, z, x, z, style))); }

    /**
     * Calling hide first means a player has at most one session, and its displays never outlive a
     * new preview.
     */
    void show(Player player, List<Box> boxes) {
        hide(player);
        World world = player.getWorld();
        // The duration is at least one second; with the default of 15 the session ends 15000 ms
        // from now.
        long until = System.currentTimeMillis() + Math.max(1, cfg().getInt("seconds", 15)) * 1000L;
        Session session = new Session(world.getName(), until);
        int radius = Math.max(8, cfg().getInt("radius", 48));
        int step = Math.max(1, cfg().getInt("particle-step", 1));
        int maxPoints = Math.max(16, cfg().getInt("max-points", 800));
        int maxDisplays = cfg().getBoolean("displays", true) ? Math.max(0, cfg().getInt("max-displays", 40)) : 0;
        int spacing = Math.max(2, cfg().getInt("display-spacing", 8));
        float size = (float) cfg().getDouble("particle-size", 1.2);
        Location eye = player.getLocation();
        int px = eye.getBlockX(), pz = eye.getBlockZ();
        int py = eye.getBlockY();
        for (Box box : boxes) {
            ConfigurationSection style = cfg().getConfigurationSection("styles." + box.style().key());
            Color color = module.color(style == null ? null : style.getString("color"), 0xA855F7);
            Color glow = module.color(style == null ? null : style.getString("glow-color"), color.asRGB());
            Material corner = ItemBuilder.material(style == null ? null : style.getString("corner-block"), Material.GLOWSTONE);
            Material edge = ItemBuilder.material(style == null ? null : style.getString("edge-block"), Material.GOLD_BLOCK);
            Particle.DustOptions dust = new Particle.DustOptions(color, size);
            for (int[] column : border(box, px, pz, radius)) {
                int x = column[0], z = column[1];
                // A column is a corner only when it sits on both an x bound and a z bound.
                boolean isCorner = (x == box.minX() || x == box.maxX()) && (z == box.minZ() || z == box.maxZ());
                // The offset from the box's min corner sets the spacing. For a box starting at
                // (0,0) with spacing 8, column (8,0) has along 8 and gets a display, while (0,5)
                // has along 5 and does not.
                int along = (x - box.minX()) + (z - box.minZ());
                int y = surface(world, x, z, py);
                // Corners ignore step and spacing but still count against the point and display
                // caps, so later boxes may get nothing once a cap is reached.
                if (session.points.size() < maxPoints && (isCorner || along % step == 0))
                    session.points.add(new Point(x + 0.5, y + 1.15, z + 0.5, dust));
                if (session.displays.size() < maxDisplays && (isCorner || along % spacing == 0)) {
                    BlockDisplay display = spawnDisplay(player, world, x, y, z, isCorner ? corner : edge, glow);
                    if (display != null) session.displays.add(display);
                }
            }
        }
        // The session is stored even when it has no points or displays, so tick keeps it until it
        // expires.
        sessions.put(player.getUniqueId(), session);
    }

    /**
     * The x loop draws the north and south rows including the corners, and the z loop skips minZ
     * and maxZ so corners are not added twice. Each edge is drawn only if its line lies within
     * radius of the player, and the run is clipped to the player's window. For a one-block box
     * (5,5,5,5) only {5,5} is produced once. For a box spanning x 0..10 with px 100 and radius 48,
     * fromX is 52, which exceeds toX 10, so no row is drawn.
     */
    private static List<int[]> border(Box box, int px, int pz, int radius) {
        List<int[]> out = new ArrayList<int[]>();
        int fromX = Math.max(box.minX(), px - radius), toX = Math.min(box.maxX(), px + radius);
        int fromZ = Math.max(box.minZ() + 1, pz - radius), toZ = Math.min(box.maxZ() - 1, pz + radius);
        boolean nearNorth = Math.abs(box.minZ() - pz) <= radius;
        boolean nearSouth = Math.abs(box.maxZ() - pz) <= radius;
        boolean nearWest = Math.abs(box.minX() - px) <= radius;
        boolean nearEast = Math.abs(box.maxX() - px) <= radius;
        for (int x = fromX; x <= toX; x++) {
            if (nearNorth) out.add(new int[]{x, box.minZ()});
            if (nearSouth && box.maxZ() != box.minZ()) out.add(new int[]{x, box.maxZ()});
        }
        for (int z = fromZ; z <= toZ; z++) {
            if (nearWest) out.add(new int[]{box.minX(), z});
            if (nearEast && box.maxX() != box.minX()) out.add(new int[]{box.maxX(), z});
        }
        return out;
    }

    /**
     * Uses the highest motion-blocking, non-leaf block when it is within max-y-difference (default
     * 24) of the player. Otherwise it scans downward through at most nine blocks from the player's
     * y for a solid block. With the player at 64 and the top at 120, the difference is 56, so y 64
     * down to 56 are checked. Unloaded chunks and failed scans fall back to one below the player.
     */
    private int surface(World world, int x, int z, int playerY) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return playerY - 1;
        int y = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        if (Math.abs(y - playerY) <= cfg().getInt("max-y-difference", 24)) return y;
        for (int dy = 0; dy <= 8; dy++) {
            int check = playerY - dy;
            if (check < world.getMinHeight()) break;
            if (world.getBlockAt(x, check, z).getType().isSolid()) return check;
        }
        return playerY - 1;
    }

    /**
     * Returns null when the chunk is unloaded, the material is not a block or spawning throws, and
     * show simply skips nulls.
     */
    private BlockDisplay spawnDisplay(Player viewer, World world, int x, int y, int z, Material material, Color glow) {
        if (!world.isChunkLoaded(x >> 4, z >> 4) || !material.isBlock()) return null;
        try {
            BlockDisplay display = world.spawn(new Location(world, x, y, z), BlockDisplay.class, d -> {
                // The display is non-persistent and hidden from everyone until showEntity reveals
                // it to the viewer alone.
                d.setPersistent(false); d.setVisibleByDefault(false); d.setBlock(material.createBlockData());
                d.setGlowing(cfg().getBoolean("glowing", true)); d.setGlowColorOverride(glow);
                d.setBrightness(new Display.Brightness(15, 15));
                // A scale of 1.004 with an offset of -0.002 makes the display enclose its block
                // cell slightly, so its faces sit just outside the real block's faces.
                d.setTransformation(new Transformation(new Vector3f(-0.002f, -0.002f, -0.002f), new AxisAngle4f(),
                        new Vector3f(1.004f, 1.004f, 1.004f), new AxisAngle4f()));
                d.getPersistentDataContainer().set(displayKey, PersistentDataType.BYTE, (byte) 1);
            });
            viewer.showEntity(module.plugin(), display);
            return display;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    void hide(Player player) {
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) remove(session);
    }

    /**
     * Only displays that are still valid are removed. The points stay, but the caller always drops
     * the session afterwards.
     */
    private static void remove(Session session) {
        for (BlockDisplay display : session.displays) if (display.isValid()) display.remove();
        session.displays.clear();
    }

    void clear() {
        for (Session session : sessions.values()) remove(session);
        sessions.clear();
    }

    // Redraws cached particles; drops sessions that expired or whose player left or changed world.
    void tick() {
        if (sessions.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> entry = it.next();
            Session session = entry.getValue();
            Player player = Bukkit.getPlayer(entry.getKey());
            // Offline players, sessions past their deadline and players in a different world end
            // the session and remove its displays.
            if (player == null || now > session.until || !player.getWorld().getName().equals(session.world)) {
                remove(session); it.remove(); continue;
            }
            // Each point sends one dust particle with zero offset and speed to this player only,
            // so nobody else sees it.
            for (Point point : session.points)
                player.spawnParticle(Particle.DUST, point.x(), point.y(), point.z(), 1, 0.0, 0.0, 0.0, 0.0, point.dust());
        }
    }

    /**
     * Cleans up at once instead of waiting for tick to notice the absent player.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { hide(event.getPlayer()); }
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent event) { hide(event.getPlayer()); }
}
