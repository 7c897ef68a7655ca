package com.norsaria.modules.claims;

import com.norsaria.text.Text;
import com.norsaria.util.Locations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.util.Vector;

final class ClaimMovement implements Listener {

    private final ClaimsModule module;
    private final ClaimManager manager;

    /** Player -> claim id they are currently standing in (absent = wilderness). */
    private final Map<UUID, Integer> current = new HashMap<>();

    ClaimMovement(ClaimsModule module) {
        this.module = module;
        this.manager = module.manager();
    }

    private ConfigurationSection cfg() {
        ConfigurationSection s = module.config().getConfigurationSection("movement");
        // An empty section is created when it is missing, so every getter below falls back to its
        // default.
        return s != null ? s : module.config().createSection("movement");
    }

    // ---- tracking ----

    /** Seeds the tracking cache for everyone online. */
    void refreshAll() {
        // Cleared first so players now in wilderness, or offline, do not keep a stale claim id.
        current.clear();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Claim c = manager.at(p.getLocation());
            if (c != null) current.put(p.getUniqueId(), c.id());
        }
    }

    void clear() {
        current.clear();
    }

    /**
     * Updates a player's location and fires border / greeting messages.
     *
     * @param checkEntry whether closed-entry enforcement should run here
     * @param announce whether to send welcome / border messages
     * @return {@code true} if the player was denied entry (caller should prevent movement)
     */
    private boolean update(Player p, Location to, boolean checkEntry, boolean announce) {
        Integer fromId = current.get(p.getUniqueId());
        Claim toClaim = manager.at(to);
        int toId = toClaim == null ? 0 : toClaim.id();

        // Wilderness is 0 on both sides, so a move between two wilderness columns, or within one
        // claim, does nothing: no entry check and no message.
        if ((fromId == null ? 0 : fromId) == toId) return false;

        // The entry check runs before the cache is written, so a denied player keeps their old
        // claim id and every later crossing attempt is checked again.
        if (checkEntry && toClaim != null && module.entryBlocked(p, toClaim)) {
            module.notifyDenied(p, toClaim,
                    toClaim.isBanned(p.getUniqueId()) ? "deny-banned" : "deny-entry");
            return true;
        }

        Claim from = fromId == null ? null : manager.get(fromId);
        // The from claim is looked up before the cache changes; announce accepts a null from as
        // leaving wilderness.
        if (toClaim == null) current.remove(p.getUniqueId());
        else current.put(p.getUniqueId(), toId);

        if (announce) announce(p, from, toClaim);
        return false;
    }

    private void announce(Player p, Claim from, Claim to) {
        // Custom greeting/farewell titles (per-claim).
        if (from != null && module.flag(from, ClaimFlag.GREETING) && from.farewell() != null) {
            title(p, from, from.farewell(), "farewell");
        }
        if (to != null && module.flag(to, ClaimFlag.GREETING) && to.greeting() != null) {
            title(p, to, to.greeting(), "greeting");
        }

        if (!cfg().getBoolean("border-messages", true)) return;

        // Prefer announcing the claim being entered, fall back to the one being left.
        Claim c;
        String key;
        if (to != null) {
            c = to;
            key = to.isAdmin() ? "entering-admin"
                    : to.isOwner(p.getUniqueId()) ? "entering-own" : "entering";
        } else if (from != null) {
            c = from;
            key = from.isAdmin() ? "leaving-admin"
                    : from.isOwner(p.getUniqueId()) ? "leaving-own" : "leaving";
        } else {
            return;
        }

        TagResolver[] ph = {
                Text.ph("owner", module.ownerName(c)),
                Text.ph("claim", c.name())
        };
        String raw = module.raw(key);
        // Any unrecognised value behaves like actionbar.
        String display = cfg().getString("border-display", "actionbar").toLowerCase(Locale.ROOT);
        switch (display) {
            case "chat" -> Text.send(p, raw, ph);
            case "none" -> { }
            default -> Text.actionBar(p, raw, ph);
        }
        // The sound plays even when border-display is none.
        module.sound(p, to != null ? "enter" : "leave");
    }

    private void title(Player p, Claim c, String message, String type) {
        ConfigurationSection s = cfg().getConfigurationSection(type);
        if (s == null) return;

        // The greeting/farewell text is inserted literally by default; MiniMessage tags in it
        // are only parsed when allow-formatting is enabled.
        boolean allowTags = cfg().getBoolean("allow-formatting", false);
        TagResolver msg = allowTags ? Text.phParsed("message", message) : Text.ph("message", message);
        TagResolver[] ph = {
                msg, // <message>
                Text.ph("owner", module.ownerName(c)),
                Text.ph("claim", c.name())
        };
        // Any unrecognised value shows a title.
        String display = s.getString("display", "title").toLowerCase(Locale.ROOT);
        switch (display) {
            case "none" -> { }
            case "actionbar" -> Text.actionBar(p, s.getString("actionbar", "<message>"), ph);
            case "chat" -> Text.sendPlain(p, s.getString("chat", "<message>"), ph);
            default -> Text.title(p,
                    s.getString("title", ""),
                    s.getString("subtitle", "<message>"),
                    s.getInt("fade-in", 10),
                    s.getInt("stay", 50),
                    s.getInt("fade-out", 15),
                    ph);
        }
    }

    // ---- border collision ----

    /** Player denied entry at a claim border: cancel movement and push the player back out. */
    private void pushBack(PlayerMoveEvent e) {
        Location from = e.getFrom(), to = e.getTo();

        // If they're somehow already inside the barred claim (teleport / respawn landed them
        // here), eject them to a safe edge instead of trying to walk them "out".
        Claim inside = manager.at(from);
        if (inside != null && module.entryBlocked(e.getPlayer(), inside)) {
            eject(e.getPlayer(), inside);
            return;
        }

        // Returns the player to their previous position but keeps the new view direction, so the
        // camera does not snap back.
        Location back = from.clone();
        back.setYaw(to.getYaw());
        back.setPitch(to.getPitch());
        e.setTo(back);

        double strength = cfg().getDouble("push-back-strength", 0.6);
        if (strength <= 0) return;
        // Horizontal direction from the target back toward the old position.
        Vector dir = from.toVector().subtract(to.toVector()).setY(0);
        // A near-zero vector cannot be normalized.
        if (dir.lengthSquared() < 0.0001) return;
        // With strength 0.6 this gives a horizontal speed of 0.6 plus a small 0.15 upward hop.
        dir.normalize().multiply(strength).setY(0.15);
        e.getPlayer().setVelocity(dir);
    }

    // ---- ejection ----

    /** Teleports a player to the nearest safe spot outside the given claim. */
    void eject(Player p, Claim claim) {
        World world = p.getWorld();
        Location here = p.getLocation();
        // Clamped to at least 1 so the target column always lies past the claim edge, even if the
        // config is 0 or negative.
        int dist = Math.max(1, cfg().getInt("eject-distance", 2));

        // Step outward through whichever edge is closest to the player.
        int x = here.getBlockX(), z = here.getBlockZ();
        int dxMin = x - claim.minX(), dxMax = claim.maxX() - x;
        int dzMin = z - claim.minZ(), dzMax = claim.maxZ() - z;
        // Worked example: claim x 0..100, z 0..100, player at x 3, z 50 gives dxMin 3, dxMax 97,
        // dzMin 50, dzMax 50. Best is 3, so with dist 2 the target is x -2, z 50. Ties go minX,
        // then maxX, minZ, maxZ.
        int best = Math.min(Math.min(dxMin, dxMax), Math.min(dzMin, dzMax));

        int tx = x, tz = z;
        if (best == dxMin) tx = claim.minX() - dist;
        else if (best == dxMax) tx = claim.maxX() + dist;
        else if (best == dzMin) tz = claim.minZ() - dist;
        else tz = claim.maxZ() + dist;

        Location dest = safe(world, tx, tz, here.getBlockY());
        if (dest == null || blocked(p, dest)) {
            // No safe ground outside, or it lies in a barred claim - fall back to the world spawn.
            dest = world.getSpawnLocation();
            // If spawn is barred as well, the player is left where they are and the cache is not
            // cleared.
            if (blocked(p, dest)) return;
        }

        dest.setYaw(here.getYaw());
        dest.setPitch(here.getPitch());
        // Cleared before teleporting so the next-tick check after the teleport treats the player
        // as coming from wilderness and sends no leaving message for this claim.
        current.remove(p.getUniqueId());
        p.teleportAsync(dest, PlayerTeleportEvent.TeleportCause.PLUGIN);
        module.sound(p, "kicked");
    }

    /** True if standing at this location would count as still being inside a barred claim. */
    private boolean blocked(Player p, Location loc) {
        Claim c = manager.at(loc);
        return c != null && module.entryBlocked(p, c);
    }

    /**
     * Finds a safe standing spot in the given column: on top of the highest block if the world
     * has no ceiling and that block isn't lava or water, otherwise the nearest floor within 24
     * blocks of {@code nearY}.
     */
    private static Location safe(World world, int x, int z, int nearY) {
        // Loads the chunk synchronously so the height and block lookups below read real data.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) world.getChunkAt(x >> 4, z >> 4);

        int surface = world.getHighestBlockYAt(x, z);
        boolean open = !world.hasCeiling();
        // A column whose highest block sits at the world minimum is not trusted as ground and goes
        // to the floor scan.
        if (open && surface > world.getMinHeight()) {
            Material top = world.getBlockAt(x, surface, z).getType();
            if (top != Material.LAVA && top != Material.WATER) {
                return new Location(world, x + 0.5, surface + 1, z + 0.5);
            }
        }

        // Scan up and down from nearY for a solid floor with two passable blocks above it.
        for (int dy = 0; dy <= 24; dy++) {
            // At each distance the block above is tried before the one below, so ties favour going
            // up.
            for (int y : new int[] {nearY + dy, nearY - dy}) {
                // Keeps y - 1 and y + 1 inside the world's height range.
                if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 2) continue;
                if (world.getBlockAt(x, y - 1, z).getType().isSolid()
                        && world.getBlockAt(x, y - 1, z).getType() != Material.LAVA
                        && world.getBlockAt(x, y, z).isPassable()
                        && world.getBlockAt(x, y + 1, z).isPassable()
                        && world.getBlockAt(x, y, z).getType() != Material.LAVA) {
                    return new Location(world, x + 0.5, y, z + 0.5);
                }
            }
        }
        return null;
    }

    /** Ejects all non-members from a claim that was just closed to entry. */
    void ejectVisitors(Claim claim) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (claim.contains(p.getLocation()) && module.entryBlocked(p, claim)) {
                eject(p, claim);
                module.msg(p, "entry-closed", Text.ph("owner", module.ownerName(claim)),
                        Text.ph("claim", claim.name()));
            }
        }
    }

    // ---- event listeners ----

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onMove(PlayerMoveEvent e) {
        // Head-rotation events fire constantly; only real block crossings matter here.
        if (!Locations.movedBlock(e.getFrom(), e.getTo())) return;
        // HIGH priority with ignoreCancelled: runs after lower-priority handlers and is skipped if
        // one of them cancelled the move.
        if (update(e.getPlayer(), e.getTo(), true, true)) pushBack(e);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onVehicleMove(VehicleMoveEvent e) {
        if (!Locations.movedBlock(e.getFrom(), e.getTo())) return;

        // Vehicles can't be cancelled - unseat offending players and spit them out instead.
        Vehicle vehicle = e.getVehicle();
        for (Entity passenger : vehicle.getPassengers()) {
            if (!(passenger instanceof Player p)) continue;
            // Each player passenger is checked on its own; only the ones denied are unseated.
            if (update(p, e.getTo(), true, true)) {
                vehicle.setVelocity(new Vector());
                p.leaveVehicle();
                Location back = e.getFrom().clone();
                back.setYaw(p.getLocation().getYaw());
                back.setPitch(p.getLocation().getPitch());
                p.teleport(back);
            }
        }
    }

    /**
     * MONITOR only observes the final outcome; the real check waits a tick in later().
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent e) {
        later(e.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        later(e.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // Seed the location silently so joining inside a claim doesn't announce it.
        later(e.getPlayer(), false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Rejoining reseeds the entry through onJoin.
        current.remove(e.getPlayer().getUniqueId());
    }

    /** Position is only settled next tick after a teleport / respawn. */
    private void later(Player p, boolean announce) {
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            // The task can run after the module was disabled or the player quit.
            if (!(module.isEnabled() && p.isOnline())) return;
            Claim at = manager.at(p.getLocation());
            // A player who lands inside a barred claim has no outside position to be pushed back
            // to, so they are ejected instead.
            if (at != null && module.entryBlocked(p, at)) {
                module.notifyDenied(p, at,
                        at.isBanned(p.getUniqueId()) ? "deny-banned" : "deny-entry");
                eject(p, at);
                return;
            }
            // checkEntry is false because the entry check has just run above.
            update(p, p.getLocation(), false, announce);
        });
    }
}
