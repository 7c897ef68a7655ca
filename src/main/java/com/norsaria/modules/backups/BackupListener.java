/*
 * Records an automatic inventory snapshot through the module whenever a player dies, quits or
 * changes world. Each handler passes a cause and an optional detail text to the module's snapshot
 * method. On quit, the module is also told to forget the player's id.
 */
package com.norsaria.modules.backups;

import com.norsaria.text.Text;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Auto-snapshot triggers: death, quit and world change. */
final class BackupListener implements Listener {

    private final BackupsModule module;

    BackupListener(BackupsModule module) { this.module = module; }

    /**
     * LOWEST priority makes this handler run before handlers at any higher priority for the same
     * death event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();

        String cause = null;
        Component deathMessage = event.deathMessage();
        if (deathMessage != null) cause = Text.plain(deathMessage);
        // A missing or blank death message falls back to the damage type name, so the cause is
        // never null below.
        if (cause == null || cause.isBlank()) {
            cause = vanillaCause(event);
        }
        // Detail is capped at 160 characters: a 200-character message keeps only its first 160.
        if (cause.length() > 160) cause = cause.substring(0, 160);

        module.snapshot(player, Snapshot.Cause.DEATH, cause, null, false);
    }

    /** Readable vanilla damage-source name for when no death message is in the event. */
    private static String vanillaCause(PlayerDeathEvent event) {
        try {
            // A damage type key such as "in_fire" becomes "in fire". Any exception along this call
            // chain yields "unknown" instead.
            return event.getDamageSource().getDamageType().getKey().getKey().replace('_', ' ');
        } catch (Exception e) {
            return "unknown";
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // A dead player was already snapshotted on death.
        if (!player.isDead()) module.snapshot(player, Snapshot.Cause.QUIT, null, null, false);
        // Runs whether or not a snapshot was taken, so dead players are forgotten too.
        module.forget(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // Detail reads "from → to", for example "world → world_nether".
        module.snapshot(player, Snapshot.Cause.WORLD_CHANGE,
                event.getFrom().getName() + " → " + player.getWorld().getName(), null, false);
    }
}
