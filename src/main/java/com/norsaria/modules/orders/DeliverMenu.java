/*
 * Runs a chest menu where a player places items to fill one buy-order, with a live preview of how
 * much would be accepted and earned. The first ITEM_SLOTS slots take items, and the slots after
 * them hold filler, a cancel button, an info item and a confirm button. Every close of the menu
 * goes through finish. finish empties the item slots once and then either returns the items or
 * passes them all to the module's deliver. refreshSoon batches preview updates onto a later
 * scheduler task.
 */
package com.norsaria.modules.orders;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.modules.economy.Market;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The delivery cart. The player places items in the top 45 slots. Closing the menu hands every placed
 * item to the delivery; closing through the cancel button returns every placed item instead.
 */
final class DeliverMenu extends OrdersMenu.Holder {

    /**
     * Slots 0 to 44 take the player's items; every slot from 45 up to size() is controls or
     * filler.
     */
    static final int ITEM_SLOTS = 45;

    private final OrdersModule module;
    private final Player player;
    private final Order order;
    /**
     * Set by the first finish call; it stops a second finish and any queued refresh after the
     * items are gone.
     */
    private boolean finished;
    /**
     * Only the cancel button sets this, so closing the menu any other way counts as delivering.
     */
    private boolean cancelled;
    /**
     * True while a refresh task is pending, so repeated refreshSoon calls before it runs schedule
     * only one task.
     */
    private boolean refreshQueued;

    DeliverMenu(OrdersModule module, Player player, Order order) {
        super(6, module.config().getString("gui.deliver.title", "Deliver"), Text.ph("item", OrdersModule.itemName(order.material)));
        this.module = module;
        this.player = player;
        this.order = order;
        editable(true);
        // Confirm, cancel and any other close all end in finish.
        onClose(opener -> finish());
    }

    private ConfigurationSection section() {
        return module.config().getConfigurationSection("gui.deliver");
    }

    void open() {
        ItemStack filler = ItemBuilder.pane(ItemBuilder.material(module.config().getString("gui.filler"), Material.BLACK_STAINED_GLASS_PANE));
        for (int slot = ITEM_SLOTS; slot < size(); slot++) set(slot, filler, event -> {});
        set(section().getInt("cancel-slot", 47), ItemBuilder.fromConfig(section().getConfigurationSection("cancel")).build(), event -> {
            // Must be set before closing, because the close handler calls finish, which reads this
            // flag.
            cancelled = true;
            player.closeInventory();
        });
        // Builds the info and confirm items before the menu is shown to the player.
        refresh();
        open(player);
        Market.fx(module, player, "open");
    }

    void refreshSoon() {
        if (refreshQueued || finished) return;
        refreshQueued = true;
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            refreshQueued = false;
            // finish may have run between scheduling and execution; this check keeps a finished
            // menu from being redrawn.
            if (!finished) {
                refresh();
                Market.fx(module, player, "update");
            }
        });
    }

    private void refresh() {
        int want = order.remaining();
        // These counts are only a preview; no items are moved here.
        int accepted = 0;
        int rejected = 0;
        for (int slot = 0; slot < ITEM_SLOTS; slot++) {
            ItemStack item = getInventory().getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            // Items are counted in slot order until the remaining amount is filled. With 10
            // remaining, an accepted stack of 6 and then one of 8 give 6 + 4 = 10 accepted and 4
            // rejected. Items the order does not accept are always rejected in full.
            if (OrdersModule.accepts(order, item) && accepted < want) {
                int take = Math.min(item.getAmount(), want - accepted);
                accepted += take;
                rejected += item.getAmount() - take;
            } else {
                rejected += item.getAmount();
            }
        }
        // earned is accepted times the per-item price, e.g. 10 accepted at 2.5 each gives 25.
        TagResolver[] ph = {
                Text.ph("item", OrdersModule.itemName(order.material)),
                Text.ph("owner", order.ownerName),
                Text.ph("each", module.money(order.price)),
                Text.ph("remaining", Format.number(want)),
                Text.ph("accepted", Format.number(accepted)),
                Text.ph("rejected", Format.number(rejected)),
                Text.ph("earned", module.money(accepted * order.price))
        };
        ConfigurationSection info = section().getConfigurationSection("info");
        ItemBuilder infoItem = ItemBuilder.of(order.material).name(info.getString("name", "<item>"), ph).lore(info.getStringList("lore"), ph);
        if (info.getBoolean("glow")) infoItem.glow();
        set(section().getInt("info-slot", 49), infoItem.build(), event -> {});
        set(section().getInt("confirm-slot", 51), ItemBuilder.fromConfig(section().getConfigurationSection("confirm"), ph).build(),
                event -> player.closeInventory());
    }

    private void finish() {
        if (finished) return;
        finished = true;
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < ITEM_SLOTS; slot++) {
            ItemStack item = getInventory().getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            // Each slot is emptied as its item is collected, so the items exist only in this list
            // when they are returned or handed on.
            getInventory().setItem(slot, null);
            items.add(item);
        }
        if (cancelled) {
            // Cancel returns every placed item, whether the preview counted it as accepted or not.
            for (ItemStack item : items) Market.give(player, item);
            Market.fx(module, player, "cancel");
            return;
        }
        // Every collected item is passed on, including those the preview counted as rejected.
        module.deliver(player, order, items);
    }
}
