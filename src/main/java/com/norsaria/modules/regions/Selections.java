/*
 * Keeps each player's two wand-clicked corners and a short-lived outline to draw for them. Wand
 * clicks feed setPos, which stores block coordinates, reports the box size and queues an outline
 * through show; select and showRegion load or queue a region's bounds in the same way. Both maps
 * are keyed by player UUID and are emptied on quit or clear. tick must be called repeatedly from
 * outside: each call drops expired or offline outlines and spawns dust only to the owning player,
 * along the edges that lie near them.
 */
package com.norsaria.modules.regions;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Per-player region selections made with the wand, plus the live
 * particle rendering of a selection and of a region's edges.
 */
final class Selections implements Listener {

    /**
     * Mutable holder; pos1 and pos2 are {x, y, z} block coordinates and stay null until set, so
     * callers check complete before reading them.
     */
    static final class Selection {
        World world;
        int[] pos1, pos2;
        boolean complete() { return world != null && pos1 != null && pos2 != null; }
    }

    /**
     * One queued outline: the world by name, inclusive block bounds with min no greater than max,
     * the dust color, and the wall-clock expiry in milliseconds.
     */
    private record Visual(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                          Color color, long until) {}

    private final RegionsModule module;
    private final NamespacedKey wandKey;
    private final Map<UUID, Selection> selections = new HashMap<>();
    /**
     * Holds at most one outline per player; a newer show call replaces the old one.
     */
    private final Map<UUID, Visual> visuals = new HashMap<>();

    Selections(RegionsModule module) {
        this.module = module;
        this.wandKey = module.plugin().key("region_wand");
    }

    /**
     * Builds the configured wand item and tags it with a byte under the region_wand key; isWand
     * recognises the wand only by that tag, not by its material or name.
     */
    ItemStack wand() {
        ConfigurationSection sec = module.config().getConfigurationSection("wand");
        return ItemBuilder.fromConfig(sec)
                .meta(meta -> meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1))
                .build();
    }

    boolean isWand(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    Selection get(Player player) {
        // Creates an empty selection on first use, so callers never get null.
        return selections.computeIfAbsent(player.getUniqueId(), id -> new Selection());
    }

    // ---- pos1 / pos2 ------------------------------------------------------

    /** index 1 = pos1, any other index = pos2. */
    void setPos(Player player, int index, Location at) {
        Selection sel = get(player);
        // Corners from two different worlds can't form a box, so switching worlds discards both
        // old corners before the new one is stored.
        if (sel.world != null && sel.world != at.getWorld()) {
            sel.pos1 = null;
            sel.pos2 = null;
        }
        sel.world = at.getWorld();
        int[] pos = {at.getBlockX(), at.getBlockY(), at.getBlockZ()};
        if (index == 1) sel.pos1 = pos; else sel.pos2 = pos;

        // Until both corners exist, the size placeholder shows "?".
        String size = sel.complete() ? String.valueOf(volume(sel)) : "?";
        module.msg(player, index == 1 ? "pos1-set" : "pos2-set",
                Text.ph("x", pos[0]), Text.ph("y", pos[1]), Text.ph("z", pos[2]), Text.ph("size", size));
        module.sound(player, index == 1 ? "pos1" : "pos2");

        // Offsets by half a block so the dust burst sits at the centre of the clicked block.
        Location corner = new Location(at.getWorld(), pos[0] + 0.5, pos[1] + 0.5, pos[2] + 0.5);
        Fx.dust(corner, module.color(index == 1 ? "visual.pos1-color" : "visual.pos2-color", 0x22C55E),
                1.6f, 12, 0.35);

        showSelection(player);
    }

    void showSelection(Player player) {
        Selection s = get(player);
        if (!s.complete()) return;
        // Corners may be clicked in any order; taking min and max per axis turns them into one
        // box.
        show(player, s.world.getName(),
                Math.min(s.pos1[0], s.pos2[0]), Math.min(s.pos1[1], s.pos2[1]), Math.min(s.pos1[2], s.pos2[2]),
                Math.max(s.pos1[0], s.pos2[0]), Math.max(s.pos1[1], s.pos2[1]), Math.max(s.pos1[2], s.pos2[2]),
                module.color("visual.selection-color", 0xA855F7));
    }

    /**
     * Counts blocks inclusively on each axis, e.g. corners (0,64,0) and (9,70,4) give 10 × 7 × 5 =
     * 350. The long cast on the first factor makes the whole product long, so large boxes don't
     * overflow int.
     */
    static long volume(Selection s) {
        return (long) (Math.abs(s.pos1[0] - s.pos2[0]) + 1)
                * (Math.abs(s.pos1[1] - s.pos2[1]) + 1)
                * (Math.abs(s.pos1[2] - s.pos2[2]) + 1);
    }

    /** Load a region's bounds into the player's selection. */
    void select(Player player, Region region) {
        // Only updates the selection; nothing is drawn until showSelection or showRegion is
        // called.
        Selection sel = get(player);
        sel.world = region.world();
        sel.pos1 = new int[] {region.minX(), region.minY(), region.minZ()};
        sel.pos2 = new int[] {region.maxX(), region.maxY(), region.maxZ()};
    }

    void showRegion(Player player, Region region) {
        show(player, region.worldName(), region.minX(), region.minY(), region.minZ(),
                region.maxX(), region.maxY(), region.maxZ(), module.color("visual.region-color", 0xEC4899));
    }

    private void show(Player player, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Color color) {
        // Lifetime is visual.seconds but at least one second, so a zero or negative setting still
        // shows the outline briefly.
        long until = System.currentTimeMillis() + Math.max(1, module.config().getInt("visual.seconds", 8)) * 1000L;
        visuals.put(player.getUniqueId(), new Visual(world, minX, minY, minZ, maxX, maxY, maxZ, color, until));
    }

    void hide(Player player) {
        visuals.remove(player.getUniqueId());
    }

    /** Render visible edges of every active visual per player; expired or offline entries are dropped. */
    void tick() {
        if (visuals.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Step is floored at 0.25 blocks, which caps particles per edge, and radius at 8 blocks;
        // size is used as configured.
        double step = Math.max(0.25, module.config().getDouble("visual.step", 0.5));
        double radius = Math.max(8, module.config().getDouble("visual.radius", 40));
        float size = (float) module.config().getDouble("visual.size", 1.0);

        Iterator<Map.Entry<UUID, Visual>> it = visuals.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Visual> entry = it.next();
            Visual v = entry.getValue();
            Player player = module.plugin().getServer().getPlayer(entry.getKey());
            // Removing through the iterator is what allows entries to be deleted while the map is
            // being walked.
            if (player == null || now > v.until) {
                it.remove();
                continue;
            }
            // A player in another world keeps the entry, so the outline reappears if they return
            // before it expires.
            if (!player.getWorld().getName().equals(v.world)) continue;
            draw(player, v, step, radius, new Particle.DustOptions(v.color, size));
        }
    }

    /** Draw only edges near the player. */
    private static void draw(Player player, Visual v, double step, double radius, Particle.DustOptions dust) {
        Location eye = player.getLocation();
        double px = eye.getX(), py = eye.getY(), pz = eye.getZ();
        double x1 = v.minX, y1 = v.minY, z1 = v.minZ;
        // Adding one to the max corner moves the outline onto the far faces of the last blocks, so
        // a single-block box is drawn as a full 1×1×1 cube.
        double x2 = v.maxX + 1, y2 = v.maxY + 1, z2 = v.maxZ + 1;

        double[] ys = {y1, y2}, zs = {z1, z2}, xs = {x1, x2};
        // Twelve edges in all: these four run along X at each y,z pair, the next four along Y and
        // the last four along Z.
        for (double y : ys) for (double z : zs) edge(player, 0, x1, x2, y, z, px, py, pz, step, radius, dust);
        for (double x : xs) for (double z : zs) edge(player, 1, y1, y2, x, z, px, py, pz, step, radius, dust);
        for (double x : xs) for (double y : ys) edge(player, 2, z1, z2, x, y, px, py, pz, step, radius, dust);
    }

    /** {@code axis}: 0 = X edge, 1 = Y edge, 2 = Z edge; (a,b) the two fixed coords. */
    private static void edge(Player player, int axis, double from, double to, double a, double b,
                             double px, double py, double pz, double step, double radius,
                             Particle.DustOptions dust) {
        // along is the player's coordinate on the edge's own axis; pa and pb are the player's
        // coordinates on the two fixed axes, matching a and b.
        double along, pa, pb;
        switch (axis) {
            case 0 -> { along = px; pa = py; pb = pz; }
            case 1 -> { along = py; pa = px; pb = pz; }
            default -> { along = pz; pa = px; pb = py; }
        }
        // An edge is skipped when the player is more than radius away on either fixed axis, which
        // is a square test rather than a spherical one.
        if (Math.abs(pa - a) > radius || Math.abs(pb - b) > radius) return;
        // Only the stretch within radius of the player along the edge is drawn, e.g. an edge from
        // 0 to 100 with the player at 70 and radius 40 gives 30 to 100.
        double start = Math.max(from, along - radius);
        double end = Math.min(to, along + radius);
        // The small epsilon lets the last point land on end despite rounding; from 0 to 10 with
        // step 0.5 this spawns 21 particles.
        for (double t = start; t <= end + 1.0E-6; t += step) {
            switch (axis) {
                // spawnParticle on the player sends the dust to that player only; count 1 with
                // zero offsets and zero speed places each particle exactly.
                case 0 -> player.spawnParticle(Particle.DUST, t, a, b, 1, 0, 0, 0, 0, dust);
                case 1 -> player.spawnParticle(Particle.DUST, a, t, b, 1, 0, 0, 0, 0, dust);
                default -> player.spawnParticle(Particle.DUST, a, b, t, 1, 0, 0, 0, 0, dust);
            }
        }
    }

    void clear() {
        selections.clear();
        visuals.clear();
    }

    // ---- wand input -------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onWand(PlayerInteractEvent event) {
        if (!isWand(event.getItem())) return;
        Player player = event.getPlayer();
        // Players without the admin permission use the wand like any other item.
        if (!player.hasPermission("core.regions.admin")) return;
        Block block = event.getClickedBlock();
        if (block == null) return;

        // Cancelling the left click stops the clicked block from being broken or hit.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            setPos(player, 1, block.getLocation());
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            // Right-click is cancelled for both hands, but only the main-hand event sets pos2, so
            // the off-hand event for the same click doesn't run setPos a second time.
            if (event.getHand() != EquipmentSlot.HAND) return;
            setPos(player, 2, block.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onWandBreak(BlockBreakEvent event) {
        // Backs up onWand by cancelling block breaks that still happen while an admin holds the
        // wand in the main hand; ignoreCancelled skips breaks that are already cancelled.
        if (isWand(event.getPlayer().getInventory().getItemInMainHand())
                && event.getPlayer().hasPermission("core.regions.admin")) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing the entries here keeps both maps from growing with players who have left.
        selections.remove(event.getPlayer().getUniqueId());
        visuals.remove(event.getPlayer().getUniqueId());
    }
}
