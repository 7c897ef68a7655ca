/*
 * Blocks repeat use of ender pearls, golden apples and enchanted golden apples per player for a
 * configured number of seconds. Both event handlers map the event to a material and call check,
 * which reads that item's config section, skips blocking when the item is disabled, the player
 * bypasses, the item only counts in combat and the player is untagged, or the seconds are not
 * positive. Otherwise a use during a running cooldown is refused with an action bar message, and a
 * use outside one starts the cooldown and sets the vanilla cooldown overlay for the same length.
 */
package com.norsaria.modules.combat;

import com.norsaria.text.Text;
import com.norsaria.util.Cooldowns;
import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;

/**
 * Per-player cooldowns for ender pearls, golden apples and enchanted golden apples,
 * shown with the vanilla item cooldown overlay.
 */
final class ItemCooldowns implements Listener {

    private final CombatModule module;
    /**
     * One Cooldowns per material, created on first use and keyed by player UUID inside, so pearl
     * and apple timers run independently.
     */
    private final Map<Material, Cooldowns> cooldowns = new EnumMap<>(Material.class);

    ItemCooldowns(CombatModule module) {
        this.module = module;
    }

    private ConfigurationSection section(Material material) {
        // Only these three materials have a config section; any other material yields null and is
        // never blocked.
        String key = switch (material) {
            case ENDER_PEARL -> "ender-pearl";
            case GOLDEN_APPLE -> "golden-apple";
            case ENCHANTED_GOLDEN_APPLE -> "enchanted-golden-apple";
            default -> null;
        };
        return key == null ? null : module.config().getConfigurationSection("item-cooldowns." + key);
    }

    /** @return true when the item is on cooldown and the use must be cancelled. */
    private boolean check(Player player, Material material, boolean delayOverlay) {
        ConfigurationSection cfg = section(material);
        if (cfg == null || !cfg.getBoolean("enabled", true) || player.hasPermission("core.combat.bypass-cooldowns")) {
            return false;
        }
        if (cfg.getBoolean("only-in-combat", false) && !module.plugin().combat().isTagged(player)) {
            return false;
        }
        // Missing seconds default to 0, so an item without a configured duration is never limited.
        int seconds = cfg.getInt("seconds", 0);
        if (seconds <= 0) {
            return false;
        }

        Cooldowns cd = cooldowns.computeIfAbsent(material, m -> new Cooldowns());
        long left = cd.remaining(player.getUniqueId());
        // A refused use does not restart the cooldown, so spamming the item does not extend the
        // wait.
        if (left > 0) {
            Text.actionBar(player, module.raw("item-cooldown"),
                    Text.ph("item", cfg.getString("name", material.name())),
                    Text.ph("seconds", left));
            module.play(player, "error");
            return true;
        }

        // Start this use's cooldown and paint the vanilla item overlay (a tick later when requested).
        cd.set(player.getUniqueId(), seconds);
        // Seconds become ticks at 20 per second, so 15 seconds gives a 300-tick overlay.
        int ticks = seconds * 20;
        if (delayOverlay) {
            // The overlay is set from a scheduled task instead of during the event, and skipped if
            // the player left in between.
            Bukkit.getScheduler().runTask(module.plugin(), () -> {
                if (player.isOnline()) {
                    player.setCooldown(material, ticks);
                }
            });
        } else {
            player.setCooldown(material, ticks);
        }
        return false;
    }

    /**
     * HIGH priority with ignoreCancelled means a launch already cancelled by another plugin
     * neither checks nor starts a cooldown.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPearl(PlayerLaunchProjectileEvent event) {
        if (!(event.getProjectile() instanceof EnderPearl)) {
            return;
        }
        if (check(event.getPlayer(), Material.ENDER_PEARL, true)) {
            event.setCancelled(true);
            // Turning off consumption keeps the pearl in the player's hand when the throw is
            // refused.
            event.setShouldConsume(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Material type = event.getItem().getType();
        // Normal and enchanted golden apples pass their own material, so each has a separate
        // cooldown and config section.
        if (type != Material.GOLDEN_APPLE && type != Material.ENCHANTED_GOLDEN_APPLE) {
            return;
        }
        if (check(event.getPlayer(), type, false)) {
            event.setCancelled(true);
        }
    }
}
