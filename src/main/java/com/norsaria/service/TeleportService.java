package com.norsaria.service;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;
import com.norsaria.util.Locations;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every plugin teleport: instant, or after a warm-up that moving to another block, taking
 * damage or quitting cancels. It also keeps each player's /back location: the spot they left
 * for a teleport, and where they died.
 */
public final class TeleportService implements Listener {

    private final NorsaRia plugin;
    private final Map<UUID, Pending> pending = new HashMap<>();

    public TeleportService(NorsaRia plugin) {
        this.plugin = plugin;
    }

    /** A warm-up in progress. */
    private static final class Pending {
        final Location to;
        final Consumer<Boolean> done;
        int secondsLeft;
        BukkitTask task;

        Pending(Location to, Consumer<Boolean> done, int seconds) {
            this.to = to;
            this.done = done;
            this.secondsLeft = seconds;
        }
    }

    /** Teleports at once. */
    public void teleport(Player player, Location to) {
        teleport(player, to, 0, success -> { });
    }

    /**
     * Teleports after {@code warmupSeconds} (-1: the {@code teleport.warmup} default, 0: at once).
     * {@code done} (may be null) runs on the main thread with whether the player arrived. A newer teleport of
     * the same player replaces a waiting one, which is reported as not arrived.
     */
    public void teleport(Player player, Location to, int warmupSeconds, Consumer<Boolean> done) {
        if (done == null) done = success -> { };
        cancel(player, false);
        int seconds = warmupSeconds < 0 ? plugin.getConfig().getInt("teleport.warmup", 3) : warmupSeconds;
        if (seconds <= 0) {
            done.accept(now(player, to));
            return;
        }
        Pending wait = new Pending(to, done, seconds);
        pending.put(player.getUniqueId(), wait);
        // Runs now and then once a second: shows the countdown, then teleports.
        wait.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (wait.secondsLeft > 0) {
                Text.actionBar(player, plugin.getConfig().getString("teleport.countdown"),
                        Text.ph("seconds", wait.secondsLeft--));
                return;
            }
            pending.remove(player.getUniqueId(), wait);
            wait.task.cancel();
            wait.done.accept(now(player, wait.to));
        }, 0L, 20L);
    }

    private boolean now(Player player, Location to) {
        if (!player.isOnline()) return false;
        Location from = player.getLocation();
        // An event may cancel the teleport; /back only keeps a spot that was really left.
        if (!player.teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN)) return false;
        plugin.users().get(player).backLocation(from);
        return true;
    }

    /** Stops a waiting teleport, telling the player when {@code notify} is set. */
    private void cancel(Player player, boolean notify) {
        Pending wait = pending.remove(player.getUniqueId());
        if (wait == null) return;
        wait.task.cancel();
        if (notify) Text.send(player, plugin.getConfig().getString("teleport.cancelled"));
        wait.done.accept(false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (pending.containsKey(event.getPlayer().getUniqueId())
                && Locations.movedBlock(event.getFrom(), event.getTo())) {
            cancel(event.getPlayer(), true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) cancel(player, true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        plugin.users().get(player).backLocation(player.getLocation());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cancel(event.getPlayer(), false);
    }
}
