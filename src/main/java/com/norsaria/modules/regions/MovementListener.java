/*
 * Tracks, for each online player, the set of regions that contain their block, and reacts when
 * that set changes. The move and vehicle-move handlers pass the target location to update. update
 * computes the entered and left regions and may refuse the change by resolving ENTRY or EXIT over
 * those regions only. A refused walk is rewritten back to its origin with an optional knock-back,
 * and a refused rider is dismounted and teleported back. Teleports, respawns and joins schedule a
 * one-tick-later update that never refuses, and quitting drops the player's entry.
 */
package com.norsaria.modules.regions;

import com.norsaria.text.Text;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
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

/**
 * Move-based region transitions: enter/exit denial, greetings/farewells and the boundary
 * push-back. Only block changes are examined, so the region lookup runs only when the player
 * moves to another block.
 *
 * <p>Design notes:
 * <ul>
 *   <li>Vehicle moves check every player passenger; a denied passenger is dismounted and put
 *       back, and the vehicle's velocity is zeroed.</li>
 *   <li>Cancelled {@link PlayerMoveEvent}s are ignored.</li>
 *   <li>{@link PlayerTeleportEvent}/{@link PlayerRespawnEvent}/{@link PlayerJoinEvent} are not
 *       denied; the region set is updated one tick later, once the player has arrived.</li>
 * </ul>
 */
final class MovementListener implements Listener {

    private final RegionsModule module;
    private final RegionManager manager;
    /**
     * Maps a player UUID to the region set last accepted for them. Players outside every region
     * have no entry, so current() falls back to an empty set, never null.
     */
    private final Map<UUID, Set<Region>> current = new HashMap<>();

    MovementListener(RegionsModule module, RegionManager manager) {
        this.module = module;
        this.manager = manager;
    }

    /**
     * Returns the recorded baseline, not a fresh lookup; update compares the next position against
     * it.
     */
    Set<Region> current(Player player) {
        return current.getOrDefault(player.getUniqueId(), Collections.emptySet());
    }

    /** Re-seed every online player so a reload does not re-fire transitions. */
    void refreshAll() {
        // Clearing first leaves players who are now outside every region with no entry, the same
        // rule update keeps.
        current.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Set<Region> now = manager.setAt(player.getLocation());
            if (!now.isEmpty()) {
                current.put(player.getUniqueId(), now);
            }
        }
    }

    void clear() {
        current.clear();
    }

    /**
     * Recompute the player's containing-region set and react.
     *
     * @return {@code true} if a region movement flag denied the exit/entry
     */
    private boolean update(Player player, Location to, boolean checkDeny, boolean announce) {
        // Example: old {A,B} and now {B,C} give entered {C} and left {A}. Equal sets return at
        // once, so nothing is recorded or announced.
        Set<Region> old = current(player);
        Set<Region> now = manager.setAt(to);
        if (old.equals(now)) {
            return false;
        }
        Set<Region> entered = new HashSet<>(now);
        entered.removeAll(old);
        Set<Region> left = new HashSet<>(old);
        left.removeAll(now);

        // Entry is checked before exit, so a move that both enters a deny-entry region and leaves
        // a deny-exit region reports ENTRY. Only an explicit false refuses; an undefined (null)
        // result lets the move through. isUsed skips the resolve when no region or global defines
        // the flag.
        if (checkDeny && !module.canBypass(player)) {
            if (!entered.isEmpty() && manager.isUsed(RegionFlag.ENTRY)
                    && Boolean.FALSE.equals(RegionManager.resolve(entered, RegionFlag.ENTRY))) {
                module.notifyDenied(player, RegionFlag.ENTRY);
                // On refusal the stored set is left untouched, so the next attempt is again
                // measured against the old position.
                return true;
            }
            if (!left.isEmpty() && manager.isUsed(RegionFlag.EXIT)
                    && Boolean.FALSE.equals(RegionManager.resolve(left, RegionFlag.EXIT))) {
                module.notifyDenied(player, RegionFlag.EXIT);
                return true;
            }
        }

        // An empty result is removed rather than stored, keeping the map to players inside at
        // least one region.
        if (now.isEmpty()) {
            current.remove(player.getUniqueId());
        } else {
            current.put(player.getUniqueId(), now);
        }
        // Farewells go out before greetings, so when a player crosses from one region into
        // another, the greeting of the entered region is shown last.
        if (announce) {
            if (!left.isEmpty()) {
                announce(player, left, false);
            }
            if (!entered.isEmpty()) {
                announce(player, entered, true);
            }
        }
        return false;
    }

    private void announce(Player player, Set<Region> regions, boolean greeting) {
        // At most one message per direction: withText picks the highest-priority region in the
        // delta that defines the flag. On equal priority, whichever the set yields first wins, and
        // that order is unordered.
        Region text = RegionManager.withText(regions, greeting ? RegionFlag.GREETING : RegionFlag.FAREWELL);
        String path = greeting ? "greetings." : "farewells.";
        if (text != null) {
            String message = text.flag(greeting ? RegionFlag.GREETING : RegionFlag.FAREWELL);
            TagResolver[] ph = {
                    Text.ph("region", text.name()),
                    Text.phParsed("message", message)
            };
            ConfigurationSection cfg = module.config();
            // The display mode comes from greetings.* or farewells.*. Any unrecognised value falls
            // to the title branch, as does "title" itself. The configured strings are templates
            // that can use the region and message placeholders built above.
            String mode = cfg.getString(path + "display", "title").toLowerCase(Locale.ROOT);
            switch (mode) {
                case "actionbar" -> Text.actionBar(player,
                        cfg.getString(path + "actionbar", "<message>"), ph);
                case "none" -> {
                }
                case "chat" -> Text.sendPlain(player,
                        cfg.getString(path + "chat", "<message>"), ph);
                default -> Text.title(player,
                        cfg.getString(path + "title", ""),
                        cfg.getString(path + "subtitle", "<message>"),
                        cfg.getInt(path + "fade-in", 10),
                        cfg.getInt(path + "stay", 50),
                        cfg.getInt(path + "fade-out", 15), ph);
            }
        }
        // The sound is chosen on its own, so it may come from a different region than the text.
        Region sound = RegionManager.withText(regions, greeting
                ? RegionFlag.GREETING_SOUND : RegionFlag.FAREWELL_SOUND);
        if (sound != null) {
            playSound(player, sound.flag(greeting
                    ? RegionFlag.GREETING_SOUND : RegionFlag.FAREWELL_SOUND));
        }
    }

    /** Play a configured {@code key [volume] [pitch]} sound to one player. */
    static void playSound(Player player, String value) {
        // Example: "key 0.8 1.2" plays at volume 0.8 and pitch 1.2, and "key" alone plays at 1 and
        // 1. A bad volume leaves both at 1 because parsing stops there; a bad pitch keeps the
        // parsed volume. Tokens after the third are ignored.
        if (value == null || value.isBlank()) {
            return;
        }
        String[] parts = value.trim().split("\\s+");
        float volume = 1f;
        float pitch = 1f;
        try {
            if (parts.length > 1) {
                volume = Float.parseFloat(parts[1]);
            }
            if (parts.length > 2) {
                pitch = Float.parseFloat(parts[2]);
            }
        } catch (NumberFormatException ignored) {
            // parts[0] is the key - a malformed number leaves the remaining values at their defaults
        }
        Fx.sound(player, parts[0], volume, pitch);
    }

    private void pushBack(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Going back to the previous position but keeping the new yaw and pitch means turning the
        // head while blocked is not undone.
        Location back = from.clone();
        back.setYaw(to.getYaw());
        back.setPitch(to.getPitch());
        event.setTo(back);

        // A strength of zero or less turns off the knock-back and leaves only the position reset.
        double strength = module.config().getDouble("protection.push-back-strength", 0.5);
        if (strength <= 0) {
            return;
        }
        // Builds a horizontal vector from the target back toward the origin. Example: a move from
        // x=10.0 to x=10.3 gives (-0.3,0,0), normalised to (-1,0,0), then times 0.5 with a lift of
        // 0.15, giving (-0.5,0.15,0). A purely vertical move has no direction to normalise, so it
        // gets no push.
        Vector push = from.toVector().subtract(to.toVector()).setY(0);
        if (push.lengthSquared() < 1.0E-4) {
            return;
        }
        push.normalize().multiply(strength).setY(0.15);
        event.getPlayer().setVelocity(push);
    }

    /**
     * Skips cancelled moves and moves inside one block, such as turning, before any region lookup.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onMove(PlayerMoveEvent event) {
        if (!Locations.movedBlock(event.getFrom(), event.getTo())) {
            return;
        }
        if (update(event.getPlayer(), event.getTo(), true, true)) {
            pushBack(event);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onVehicleMove(VehicleMoveEvent event) {
        if (!Locations.movedBlock(event.getFrom(), event.getTo())) {
            return;
        }
        Vehicle vehicle = event.getVehicle();
        // Each player passenger is updated separately against the vehicle's target location. A
        // refusal for one rider does not stop the loop, so the other riders are still checked.
        for (Entity passenger : vehicle.getPassengers()) {
            if (!(passenger instanceof Player player)) {
                continue;
            }
            if (update(player, event.getTo(), true, true)) {
                // Stop the vehicle, dismount the player and put them back where the vehicle came from.
                vehicle.setVelocity(new Vector());
                player.leaveVehicle();
                // Yaw and pitch are taken from the player, so where they are looking is kept after
                // the teleport.
                Location back = event.getFrom().clone();
                back.setYaw(player.getLocation().getYaw());
                back.setPitch(player.getLocation().getPitch());
                player.teleport(back);
            }
        }
    }

    /**
     * Monitor priority sees the final outcome; cancelled teleports schedule nothing.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onTeleport(PlayerTeleportEvent event) {
        later(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        later(event.getPlayer(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Join announcements follow greetings.on-join (default true), while the region set is
        // always recorded.
        later(event.getPlayer(), module.config().getBoolean("greetings.on-join", true));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the baseline means a rejoin starts from empty, so the join update counts every
        // containing region as entered.
        current.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Deferred one tick so getLocation returns the arrival point. The checks cover the module
     * being disabled or the player leaving in that tick. Passing false for refusal means these
     * arrivals are always accepted.
     */
    private void later(Player player, boolean announce) {
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            if (module.isEnabled() && player.isOnline()) {
                update(player, player.getLocation(), false, announce);
            }
        });
    }
}
