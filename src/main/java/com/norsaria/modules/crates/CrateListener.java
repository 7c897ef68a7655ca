package com.norsaria.modules.crates;

import org.bukkit.block.Block;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Crate blocks in the world: right-click opens with a key, sneak + right-click mass-opens,
 * left-click previews. Also loads virtual keys on join, settles openings on quit and keeps
 * crate blocks and key items from being broken or placed.
 */
final class CrateListener implements Listener {

    private final CratesModule module;

    CrateListener(CratesModule module) {
        this.module = module;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // The off-hand fires its own event; only the main hand acts.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        BlockKey key = BlockKey.of(block);
        Crate crate = module.registry().get(module.blocks().crateAt(key));
        if (crate == null) return;
        // A crate block never works as the block it looks like (chest, key placement...).
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (action == Action.LEFT_CLICK_BLOCK) {
            new PreviewMenu(module, player, crate).open();
            return;
        }
        if (!player.hasPermission(CratesModule.PERM_USE)) {
            module.msg(player, "no-permission");
            return;
        }
        if (player.isSneaking() && player.hasPermission(CratesModule.PERM_MASS)) {
            module.service().massOpen(player, crate, key.center());
        } else {
            module.service().openWithKey(player, crate, module.anchorFor(key), key.center());
        }
    }

    /** Crate blocks are removed with /crate remove, never broken. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (module.blocks().crateAt(BlockKey.of(event.getBlock())) != null) {
            event.setCancelled(true);
        }
    }

    /** Key items (a tripwire hook by default) stay keys and are never placed. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (module.service().keyCrateId(event.getItemInHand()) != null) {
            event.setCancelled(true);
        }
    }

    /** Win fireworks carry the crate tag and never hurt anyone. */
    @EventHandler(ignoreCancelled = true)
    public void onFireworkDamage(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Firework firework && module.displays().isTagged(firework)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        module.keys().load(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // A running opening is paid out now, before the balance leaves the cache.
        module.service().finish(player);
        module.keys().unload(player.getUniqueId());
    }
}
