/*
 * Launches players who step onto a placed pad or a configured pad block, and follows each launch
 * until they land or protection runs out. onMove finds the pad. launch applies the cooldown,
 * velocity and effects and records a Flight. tick, called by the module's timer, draws trails and
 * ends flights on landing. onFall cancels fall damage while a Flight is still unexpired. Both maps
 * are keyed by player UUID and emptied when the player quits or the module is disabled.
 */
package com.norsaria.modules.jumppads;

import com.norsaria.util.Fx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

/**
 * Detects players stepping onto a pad and turns it into an arcing launch,
 * then manages the short-lived trail and fall-damage protection that follow.
 */
final class Launcher implements Listener {

    /**
     * Source of config values, world checks and pad lookups.
     */
    private final JumpPadsModule module;

    /**
     * trailTicks counts down the remaining trail ticks, airTicks counts ticks since launch, and
     * protectUntil is a wall-clock millisecond deadline.
     */
    private static final class Flight {
        final Particle trail;
        int trailTicks;
        final long protectUntil;
        int airTicks;

        Flight(Particle trail, int trailTicks, long protectUntil) {
            this.trail = trail;
            this.trailTicks = trailTicks;
            this.protectUntil = protectUntil;
        }
    }

    /** Players currently in flight, with their trail + protection state. */
    private final Map<UUID, Flight> flights = new HashMap<>();
    /** Per-player launch cooldown: uuid to last-used millis. */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    Launcher(JumpPadsModule module) {
        this.module = module;
    }

    // ==================================================================
    // launching
    // ==================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        Location from = event.getFrom();
        // Only moves that enter a new block count, so standing on a pad does not fire again on
        // every small move.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) return;

        Player player = event.getPlayer();
        if (player.isFlying() || player.isGliding() || player.getGameMode() == GameMode.SPECTATOR
                || player.isInsideVehicle()) return;
        if (!module.worldEnabled(to.getWorld())) return;
        // Sneaking skips a pad unless sneak-to-skip is set to false.
        if (module.config().getBoolean("sneak-to-skip", true) && player.isSneaking()) return;
        if (!player.hasPermission(JumpPadsModule.PERM_USE)) return;

        // The block at the player's position and the block under it are both checked, so a pad can
        // be something the player stands in or something they stand on.
        org.bukkit.block.Block feet = to.getBlock();
        // Also check the block beneath the player's feet.
        org.bukkit.block.Block below = feet.getRelative(0, -1, 0);

        // Placed pads take priority over type rules, and the feet block is checked before the
        // block below.
        JumpPad pad = module.pad(feet);
        if (pad == null) pad = module.pad(below);
        if (pad != null) {
            // Fixed pads aim along their stored yaw, and look pads along the player's horizontal
            // view; type pads always use the view.
            Vector direction = pad.fixed() ? yawVector(pad.yaw()) : lookVector(player);
            launch(player, direction, pad.power(), pad.height(), module.trailParticle(), to);
            return;
        }

        PadType type = module.typeAt(feet);
        if (type == null) type = module.typeAt(below);
        if (type != null) {
            launch(player, lookVector(player), type.power(), type.height(), type.trail(), to);
        }
    }

    private void launch(Player player, Vector direction, double power, double height,
                        Particle trail, Location at) {
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(player.getUniqueId());
        // For example, with 800 ms, a second launch 500 ms after the first is ignored. The
        // timestamp is updated only when a launch goes ahead.
        if (last != null && now - last < module.config().getLong("cooldown-ms", 800)) return;
        cooldowns.put(player.getUniqueId(), now);

        // Horizontal speed is the direction scaled by power, and the vertical part is set to
        // height rather than scaled. For example, power 2 and height 0.9 give a length of about
        // 2.19.
        Vector velocity = direction.clone().multiply(power).setY(height);
        double max = module.config().getDouble("max-velocity", 4.0);
        // The clamp keeps the direction but scales the whole vector. For example, power 6 and
        // height 0.9 give a length of about 6.07, cut to 4.0, which also lowers the vertical part.
        if (velocity.length() > max) velocity.normalize().multiply(max);

        player.setVelocity(velocity);
        // Fall distance from before the launch is cleared so it does not carry into the landing.
        player.setFallDistance(0);

        Location feet = at.clone().add(0, 0.1, 0);
        Sfx.of(module.config(), "sounds.launch").play(feet);
        Sfx.of(module.config(), "sounds.launch-extra").play(feet);
        Fx.burst(feet, Fx.particle(module.config().getString("particles.launch-burst"), Particle.CLOUD),
                module.config().getInt("particles.launch-burst-count", 20), 0.15);
        Fx.ring(feet, Fx.particle(module.config().getString("particles.launch-ring"), Particle.FIREWORK),
                0.8, 18);

        int trailTicks = Math.max(0, module.config().getInt("trail.ticks", 40));
        // Protection lasts at least one second. For example, 10 gives now + 10000 ms.
        long protect = now + Math.max(1, module.config().getInt("no-fall-damage-seconds", 10)) * 1000L;
        // Replaces any earlier flight, so a new launch restarts both the trail and the protection
        // window.
        flights.put(player.getUniqueId(), new Flight(trail, trailTicks, protect));
    }

    // ==================================================================
    // trail / flight maintenance (runs every tick)
    // ==================================================================

    void tick() {
        if (flights.isEmpty()) return;
        long now = System.currentTimeMillis();
        int perTick = Math.max(1, module.config().getInt("trail.particles-per-tick", 2));

        Iterator<Map.Entry<UUID, Flight>> it = flights.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Flight> entry = it.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            Flight flight = entry.getValue();
            // Offline players and expired flights are removed through the iterator, since the map
            // is being walked.
            if (player == null || now > flight.protectUntil) {
                it.remove();
                continue;
            }
            flight.airTicks++;

            // A null trail particle means the flight has no trail at all.
            if (flight.trailTicks > 0 && flight.trail != null) {
                flight.trailTicks--;
                Location loc = player.getLocation().add(0, 0.2, 0);
                player.getWorld().spawnParticle(flight.trail, loc, perTick, 0.15, 0.1, 0.15, 0.01);
            }

            // Stop tracking once they have been airborne a few ticks and landed, entered water or started gliding.
            boolean grounded = grounded(player);
            // The airTicks > 4 grace period stops the player counting as landed while still on the
            // pad right after launch.
            if (flight.airTicks > 4 && (grounded || player.isInWater() || player.isGliding())) {
                it.remove();
                if (grounded) {
                    Sfx.of(module.config(), "sounds.land").play(player.getLocation());
                    Fx.burst(player.getLocation().add(0, 0.1, 0),
                            Fx.particle(module.config().getString("particles.land"), Particle.CLOUD),
                            8, 0.08);
                }
            }
        }
    }

    // ==================================================================
    // fall protection
    // ==================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFall(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (!(event.getEntity() instanceof Player player)) return;
        // The flight is removed on the first fall damage, so a later fall in the same window is
        // not protected.
        Flight flight = flights.remove(player.getUniqueId());
        if (flight == null) return;
        // Damage after the deadline goes through normally.
        if (System.currentTimeMillis() > flight.protectUntil) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        flights.remove(event.getPlayer().getUniqueId());
        cooldowns.remove(event.getPlayer().getUniqueId());
    }

    void clear() {
        flights.clear();
        cooldowns.clear();
    }

    // ==================================================================
    // helpers
    // ==================================================================

    private static boolean grounded(Player player) {
        // Probes 0.05 below the feet, so standing on any non-passable block counts as grounded.
        return !player.getLocation().subtract(0, 0.05, 0).getBlock().isPassable();
    }

    /** Horizontal direction the player is looking, for "look" pads. */
    private static Vector lookVector(Player player) {
        Vector look = player.getLocation().getDirection().setY(0);
        // When looking almost straight up or down the horizontal part is near zero, so the
        // yaw-based vector is used instead of normalising it.
        if (look.lengthSquared() < 1.0E-4) return yawVector(player.getLocation().getYaw());
        return look.normalize();
    }

    /** Horizontal direction for a compass yaw (Minecraft yaw: 0=south, 90=west). */
    static Vector yawVector(float yaw) {
        double rad = Math.toRadians(yaw);
        // For example, yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        return new Vector(-Math.sin(rad), 0, Math.cos(rad));
    }
}
