/*
 * Lets a player put items into the top 45 slots of a six-row editable Gui, while the bottom row
 * holds filler panes, info and cancel items and the total, confirm and multiplier items that
 * refresh rebuilds. SellModule's click and drag listeners call refreshSoon, which defers a single
 * refresh to the next tick so the totals reflect the finished move. However the menu closes,
 * onClose runs finish once. finish empties the item slots, hands back unsellable items (or
 * everything after cancel) and pays for the rest through module.payout.
 */
package com.norsaria.modules.sell;

import com.norsaria.gui.Gui;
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
 * Six-row sell menu: the top five rows accept items, and the sixth row shows a live total,
 * confirm and cancel controls. Accepted items are sold when the menu closes.
 */
final class SellMenu extends Gui {

    /**
     * Slots 0 to 44 are the five item rows and everything from 45 up is the control row;
     * SellModule's drag handler uses the same boundary.
     */
    static final int ITEM_SLOTS = 45;

    private final SellModule module;
    private final Player player;
    /**
     * Set by the first finish so a second close does nothing and any refresh still queued is
     * skipped.
     */
    private boolean finished;
    private boolean cancelled;
    private boolean refreshQueued;

    SellMenu(SellModule module, Player player) {
        super(6, module.config().getString("gui.title", "Sell"));
        this.module = module;
        this.player = player;
        // Editable lets the player move items in and out; selling is tied to onClose so escape,
        // the confirm and total buttons, cancel and the module's onDisable all end in finish.
        editable(true);
        onClose(viewer -> finish());
    }

    /** Build the fixed controls and open the menu. */
    void open() {
        ItemStack filler = ItemBuilder.pane(ItemBuilder.material(section().getString("filler"), Material.BLACK_STAINED_GLASS_PANE));
        // Filler goes into every control slot first, and the later set calls overwrite their own
        // slots, so this order keeps the buttons visible.
        for (int slot = ITEM_SLOTS; slot < size(); slot++) set(slot, filler, event -> {});

        set(section().getInt("info-slot", 45), item("info"), event -> {});
        set(section().getInt("cancel-slot", 47), item("cancel"), event -> {
            // The flag must be set before closing, because closeInventory runs onClose and finish
            // reads it to return everything.
            cancelled = true;
            player.closeInventory();
        });
        // Priced before opening so the first view already shows the totals.
        refresh();
        open(player);
        Market.fx(module, player, "open");
    }

    private ConfigurationSection section() {
        return module.config().getConfigurationSection("gui");
    }

    private ItemStack item(String key, TagResolver... ph) {
        return ItemBuilder.fromConfig(section().getConfigurationSection(key), ph).build();
    }

    /**
     * Returns the live stacks in slots 0 to 44, skipping null and air.
     */
    private List<ItemStack> contents() {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < ITEM_SLOTS; slot++) {
            ItemStack item = getInventory().getItem(slot);
            if (item != null && !item.getType().isAir()) items.add(item);
        }
        return items;
    }

    /** Refresh after the current click/drag has finished mutating the inventory. */
    void refreshSoon() {
        // Several events in one tick, such as a drag and then a click, schedule only one task, and
        // nothing is queued once the menu has finished.
        if (refreshQueued || finished) return;
        refreshQueued = true;
        // runTask runs on the next tick, after the event has finished changing the inventory, so
        // contents sees the result.
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            // Cleared first so events handled after this point can queue a new refresh.
            refreshQueued = false;
            if (!finished) {
                refresh();
                Market.fx(module, player, "update");
            }
        });
    }

    private void refresh() {
        List<ItemStack> items = contents();
        SellModule.Sale sale = module.price(player, items);
        int unsellable = 0;
        for (ItemStack item : items) {
            // Counts items rather than stacks; 64 priced stone plus 3 unpriced sticks gives 3.
            if (!module.sellable(item)) unsellable += item.getAmount();
        }
        String total = module.plugin().economy().format(sale.total());
        double personal = module.personalMultiplier(player);
        TagResolver[] ph = {
            Text.ph("total", total),
            Text.ph("count", Format.number(sale.count())),
            Text.ph("unsellable", Format.number(unsellable)),
            Text.ph("multiplier", Format.number(module.multiplier(player))),
            Text.ph("global", Format.number(module.config().getDouble("global-multiplier", 1.0))),
            Text.ph("personal", Format.number(personal)),
            Text.ph("lifetime", module.plugin().economy().format(module.lifetime(player)))
        };
        set(section().getInt("total-slot", 49), item("total", ph), event -> player.closeInventory());
        set(section().getInt("confirm-slot", 51), item("confirm", ph), event -> player.closeInventory());
        set(section().getInt("multiplier-slot", 53), item("multiplier", ph), event -> {});
    }

    private void finish() {
        if (finished) return;
        finished = true;
        List<ItemStack> sell = new ArrayList<>();
        List<ItemStack> back = new ArrayList<>();
        for (int slot = 0; slot < ITEM_SLOTS; slot++) {
            ItemStack item = getInventory().getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            // Each stack is taken out of the menu before it is sorted, so it ends up either
            // returned or sold.
            getInventory().setItem(slot, null);
            if (cancelled || !module.sellable(item)) back.add(item); else sell.add(item);
        }
        int returned = 0;
        for (ItemStack item : back) {
            returned += item.getAmount();
            Market.give(player, item);
        }
        // Sold items are priced again at close, with the multipliers as they stand then.
        if (!sell.isEmpty()) module.payout(player, module.price(player, sell));
        // Cancel plays only its effect; otherwise two returned stacks of 5 report a count of 10.
        if (cancelled) Market.fx(module, player, "cancel");
        else if (returned > 0) module.msg(player, "gui-returned", Text.ph("count", returned));
    }
}
