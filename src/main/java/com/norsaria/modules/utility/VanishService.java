/*
 * Tracks vanished online players as a set of UUIDs. The apply method updates that set, the
 * metadata, the sleep-ignore setting and the visibility of the player to every other online
 * player. The persistent user flag is written only by toggle. enable and onJoin restore vanish
 * from that flag, but only while the player still holds core.vanish. onJoin also hides already
 * vanished players from newcomers, and a repeating task sends vanished players an action bar.
 */
package com.norsaria.modules.utility;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Vanish: hides a player from everyone without the see-permission, keeps that
 * state in sync as players join, and stops the things vanish is meant to imply
 * (entity targeting, item pickup) by default.
 */
public final class VanishService implements Listener {

    /**
     * The user flag that keeps vanish across reconnects and restarts.
     */
    static final String FLAG = "utility.vanished";
    private static final String METADATA = "vanished";

    private final UtilityModule module;
    private final NorsaRia plugin;
    /**
     * Holds online players only: onQuit removes leavers and disable empties it.
     */
    private final Set<UUID> vanished = new HashSet<>();

    VanishService(UtilityModule module) {
        this.module = module;
        this.plugin = module.plugin();
    }

    void enable() {
        module.register(this);
        // Restore persisted vanish states for anyone already online.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A flagged player who has lost core.vanish stays visible, and their flag is left as
            // it is.
            if (plugin.users().get(player).flag(FLAG, false) && player.hasPermission("core.vanish")) {
                apply(player, true);
            }
        }

        // The interval is read once and kept at least 10 ticks; the default of 40 is two seconds
        // at 20 ticks per second. The actionbar switch, by contrast, is checked on every run.
        int interval = Math.max(10, module.config().getInt("vanish.actionbar-interval-ticks", 40));
        module.repeat(() -> {
            if (!module.config().getBoolean("vanish.actionbar", true)) return;
            for (UUID uuid : vanished) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) Text.actionBar(player, module.raw("vanish-actionbar"));
            }
        }, interval, interval);
    }

    void disable() {
        // This iterates over a copy because apply removes entries from vanished. Flags are not
        // cleared, so the states return on the next enable.
        for (UUID uuid : Set.copyOf(vanished)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) apply(player, false);
        }
        vanished.clear();
    }

    public String seePermission() {
        // Read on each call, so a config change alters who can see vanished players from the next
        // check onward.
        return module.config().getString("vanish.see-permission", "core.vanish.see");
    }

    public boolean isVanished(Player player) {
        return vanished.contains(player.getUniqueId());
    }

    /** Toggles vanish for a player; returns the new state. */
    boolean toggle(Player player) {
        // The burst and sound are played at the player's location, so nearby players hear them; a
        // new state of true means the player is now vanished.
        boolean now = !isVanished(player);
        apply(player, now);
        plugin.users().get(player).setFlag(FLAG, now);
        Fx.burst(player.getLocation().add(0, 1, 0), Particle.LARGE_SMOKE, 30, 0.08);
        Fx.sound(player.getLocation(),
                module.config().getString(now ? "sounds.vanish-on" : "sounds.vanish-off",
                        "entity.illusioner.mirror_move"),
                1, now ? 0.8f : 1.3f);
        return now;
    }

    private void apply(Player player, boolean state) {
        if (state) {
            vanished.add(player.getUniqueId());
            player.setMetadata(METADATA, new FixedMetadataValue(plugin, true));
        } else {
            vanished.remove(player.getUniqueId());
            player.removeMetadata(METADATA, plugin);
        }
        // Setting sleep-ignore keeps a vanished player out of the night-skipping sleep count.
        player.setSleepingIgnored(state);
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other.equals(player)) continue;
            // Only players online now are updated here; players who join later are handled in
            // onJoin. Unvanishing shows the player to everyone.
            if (state && !other.hasPermission(seePermission())) other.hidePlayer(plugin, player);
            else other.showPlayer(plugin, player);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Newcomers with the see permission are never hidden from vanished players.
        if (!player.hasPermission(seePermission())) {
            for (UUID uuid : vanished) {
                Player hidden = Bukkit.getPlayer(uuid);
                if (hidden != null) player.hidePlayer(plugin, hidden);
            }
        }
        // Re-applies vanish for a returning vanished player, then optionally suppresses their join
        // message.
        if (plugin.users().get(player).flag(FLAG, false) && player.hasPermission("core.vanish")) {
            apply(player, true);
            if (module.config().getBoolean("vanish.hide-join-quit-messages", true)) {
                event.joinMessage(null);
            }
            module.msg(player, "vanish-joined");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        // remove returns true only for a player who was vanished, so only their quit message can
        // be suppressed.
        if (vanished.remove(event.getPlayer().getUniqueId())
                && module.config().getBoolean("vanish.hide-join-quit-messages", true)) {
            event.quitMessage(null);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (!(event.getTarget() instanceof Player player)) return;
        // The config is checked per event, so toggling this option takes effect at once.
        if (isVanished(player) && module.config().getBoolean("vanish.prevent-mob-targeting", true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only player pickups are blocked; other entities collect items as usual.
        if (isVanished(player) && module.config().getBoolean("vanish.prevent-item-pickup", true)) {
            event.setCancelled(true);
        }
    }
}
