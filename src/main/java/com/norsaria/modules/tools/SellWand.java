/*
 * Sells the contents of a chest-like block when a player right-clicks it with a tool identified as
 * the sell wand. onInteract filters the click and applies the checks in a fixed order: hand and
 * action, wand identity, container type, sneaking, use rights, block denial, cooldown and sell
 * module. sell then prices and empties the live inventory, deposits the rounded total and charges
 * one wand use. lastUse holds each player's last accepted attempt and is cleared when they quit.
 */
package com.norsaria.modules.tools;

import com.norsaria.modules.sell.SellModule;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Right-click a container with the sell wand to sell its contents. */
final class SellWand implements Listener {

    private final ToolsModule module;
    /**
     * Millisecond time of each player's last attempt that got past the cooldown; onQuit removes
     * the entry, so only players who used a wand this session are kept.
     */
    private final Map<UUID, Long> lastUse = new HashMap<>();

    SellWand(ToolsModule module) {
        this.module = module;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastUse.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent fires once per hand, so keeping only the main hand stops one click
        // from selling twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        Player player = event.getPlayer();
        ToolDef wand = module.items().identify(player.getInventory().getItemInMainHand());
        if (wand == null || wand.type() != ToolType.SELL_WAND) {
            return;
        }
        if (module.expireHeld(player)) {
            return;
        }
        Set<Material> containers = wand.materials("containers");
        // An empty list, including one where every name failed Material.matchMaterial, falls back
        // to these three defaults.
        if (containers.isEmpty()) {
            containers = Set.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL);
        }
        if (!containers.contains(block.getType())) {
            return;
        }
        // Sneaking leaves the interaction alone. Otherwise the event is cancelled so the container
        // does not open, after noting whether another listener had already denied the block use.
        if (player.isSneaking()) {
            return;
        }
        // This must be read before setCancelled, because cancelling the event itself sets
        // useInteractedBlock to DENY and every click would then look denied.
        boolean vetoed = event.useInteractedBlock() == Event.Result.DENY;
        event.setCancelled(true);

        if (!module.canUse(player, wand, true)) {
            return;
        }
        // A denied container is reported and charges no use.
        if (vetoed) {
            module.error(player, "sell-no-access");
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastUse.get(player.getUniqueId());
        // With cooldownMs 500, a last use at 1000 and now at 1300, 300 < 500 returns without
        // touching the stored time.
        if (last != null && now - last < wand.cooldownMs()) {
            return;
        }
        // The time is stored before the sell-module and container checks, so those failures still
        // start the cooldown.
        lastUse.put(player.getUniqueId(), now);

        SellModule sell = module.plugin().modules().get(SellModule.class);
        if (sell == null || !sell.isEnabled()) {
            module.error(player, "sell-disabled");
            return;
        }
        // getState(false) gives the live block state, so setItem in sell changes the real
        // container rather than a copy.
        if (!(block.getState(false) instanceof Container container)) {
            return;
        }
        sell(player, wand, sell, container.getInventory(), block);
    }

    private void sell(Player player, ToolDef wand, SellModule sell, Inventory inventory, Block block) {
        // The player's sell multiplier times the wand's, which ToolDef keeps at 0 or above.
        double mult = sell.multiplier(player) * wand.multiplier();
        double total = 0;
        int count = 0;

        ItemStack[] stacks = inventory.getContents();
        for (int slot = 0; slot < stacks.length; slot++) {
            ItemStack stack = stacks[slot];
            if (!sell.sellable(stack)) {
                continue;
            }
            // Apply the shared per-item cap.
            double price = sell.cap(stack.getType(), sell.price(stack.getType()) * mult);
            total += price * stack.getAmount();
            count += stack.getAmount();
            inventory.setItem(slot, null);
        }

        // No sellable stack was found, so nothing is deposited and no wand use is charged.
        if (count == 0) {
            module.error(player, "sell-nothing");
            return;
        }
        // Rounds down to whole cents: 12.349 becomes 1234.9, then 1234, then 12.34.
        total = Math.floor(total * 100) / 100.0;
        module.plugin().economy().deposit(player.getUniqueId(), total);
        // A negative remaining count is shown with the configured unlimited text.
        int left = module.items().consumeUse(player, wand);

        String unlimited = module.config().getString("settings.unlimited-text", "∞");
        String shown = module.plugin().economy().format(total);
        module.msg(player, "sell-done",
                Text.ph("count", Format.number(count)),
                Text.ph("total", shown),
                Text.ph("uses", left < 0 ? unlimited : String.valueOf(left)));
        Text.actionBar(player, module.raw("sell-actionbar"), Text.ph("total", shown));
        module.fx(block.getLocation().toCenterLocation().add(0, 0.6, 0), wand.type().effect());
    }

}
