/*
 * Runs a per-player shop. open builds a paged menu of for-sale tools. A right or shift-right click
 * chooses money and any other click chooses shards, then select checks permission, availability
 * and balance before confirm shows a buy and cancel menu. buy checks again, takes payment and
 * gives out a newly created tool. The page field lives on the instance, so the paging buttons and
 * the cancel button reopen the same page by calling open again. Menu subclasses Gui only so that
 * owns can tell these menus apart from others.
 */
package com.norsaria.modules.tools;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Config-driven purchase menu and payment confirmation flow.
 *
 * <p>The GUI only offers purchase paths configured on a tool. Purchases are confirmed before any
 * currency changes hands, then failures are checked again at fulfillment time.
 */
final class ToolShop {

    /** Marker type so this shop's menus can be recognized. */
    static final class Menu extends Gui {
        Menu(int rows, String title) { super(rows, title); }
    }

    private final ToolsModule module;
    private final Player player;
    /**
     * Zero-based page index, clamped to the valid range on every open.
     */
    private int page;

    ToolShop(ToolsModule module, Player player) {
        this.module = module;
        this.player = player;
    }

    static boolean owns(Gui gui) { return gui instanceof Menu; }

    private List<ToolDef> forSale() {
        List<ToolDef> list = new ArrayList<>();
        // Keeps the order of module.tools(), which fixes which slot and page each tool lands on.
        for (ToolDef def : module.tools()) if (def.forSale()) list.add(def);
        return list;
    }

    void open() {
        List<ToolDef> tools = forSale();
        if (tools.isEmpty()) { module.error(player, "shop-empty"); return; }

        int perPage = PagedGui.SLOTS.length;
        // Ceiling division with at least one page. For example, if SLOTS held 28 slots, 30 tools
        // give (30 + 27) / 28 = 2 pages.
        int pages = Math.max(1, (tools.size() + perPage - 1) / perPage);
        // Pulls a page that is now too large back to the last page, for instance when fewer tools
        // are for sale since the last open.
        page = Math.max(0, Math.min(page, pages - 1));

        String title = module.config().getString("gui.shop.title", "Tool Shop")
                + (pages > 1 ? " <dark_gray>(" + (page + 1) + "/" + pages + ")" : "");
        Menu gui = new Menu(6, title);
        gui.fill(ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE));
        gui.border(ItemBuilder.pane(Material.PURPLE_STAINED_GLASS_PANE));

        // Clear the tool slots; the border stays.
        for (int slot : PagedGui.SLOTS) gui.clear(slot);

        // Show the player's shard and money balances.
        gui.set(4, ItemBuilder.fromConfig(module.config().getConfigurationSection("gui.shop.balance"),
                Text.ph("shards", Format.number(module.shardStore().get(player.getUniqueId()))),
                Text.ph("money", module.plugin().economy().format(
                        module.plugin().economy().balance(player.getUniqueId())))).build());
        // The loop stops at the end of the list, so the last page may be only partly filled.
        int start = page * perPage;
        for (int i = 0; i < perPage && start + i < tools.size(); i++) {
            ToolDef def = tools.get(start + i);
            gui.set(PagedGui.SLOTS[i], icon(def), event -> {
                // Right and shift-right pay with money; every other click type, including left and
                // shift-left, pays with shards.
                boolean money = event.getClick() == ClickType.RIGHT ||
                        event.getClick() == ClickType.SHIFT_RIGHT;
                module.fx(player, "click");
                select(def, money);
            });
        }

        // The paging buttons appear only when there is a page in that direction; each changes page
        // and rebuilds the whole menu through open.
        if (page > 0) gui.set(48, ItemBuilder.of(Material.ARROW).name("<yellow>« Previous page").build(),
                event -> { page--; module.fx(player, "click"); open(); });
        if (page < pages - 1) gui.set(50, ItemBuilder.of(Material.ARROW).name("<yellow>Next page »").build(),
                event -> { page++; module.fx(player, "click"); open(); });
        gui.set(49, ItemBuilder.of(Material.BARRIER).name("<red><b>Close</b>").build(), event -> player.closeInventory());

        gui.open(player);
        module.fx(player, "open");
    }

    private ItemStack icon(ToolDef def) {
        ConfigurationSection cfg = module.config().getConfigurationSection("gui.shop");
        // When gui.shop is missing, an empty section is created in the loaded config, so every
        // lookup below falls back to its default.
        if (cfg == null) cfg = module.config().createSection("gui.shop");
        String notForSale = cfg.getString("not-for-sale", "<red>not for sale");
        // A price of zero or less shows the not-for-sale text and blanks the matching hint.
        String shardPrice = def.shardPrice() > 0 ? cfg.getString("shard-price", "<price> shards")
                .replace("<price>", Format.number(def.shardPrice())) : notForSale;
        String moneyPrice = def.moneyPrice() > 0 ? cfg.getString("money-price", "<price>")
                .replace("<price>", module.plugin().economy().format(def.moneyPrice())) : notForSale;
        String shardHint = def.shardPrice() > 0 ? cfg.getString("shard-hint", "") : "";
        String moneyHint = def.moneyPrice() > 0 ? cfg.getString("money-hint", "") : "";

        List<String> lore = new ArrayList<>();
        for (String line : cfg.getStringList("lore")) {
            // Only lines that held a hint placeholder may be dropped; other lines stay even when
            // they end up blank.
            boolean hint = line.contains("<shard_hint>") || line.contains("<money_hint>");
            String done = line.replace("<shard_price>", shardPrice).replace("<money_price>", moneyPrice)
                    .replace("<shard_hint>", shardHint).replace("<money_hint>", moneyHint);
            if (hint && done.isBlank()) continue; // Omit only the line made empty by unavailable currency.
            lore.add(done);
        }
        // The icon starts from a real tool created at default uses, so it shows the tool's own
        // rendered lore with the shop lines added after it.
        return ItemBuilder.of(module.items().create(def, -1)).addLore(lore).build();
    }

    // A purchase always starts with a fulfillable path and proceeds to explicit confirmation.
    // Availability and affordability are checked here, then affordability again after confirmation
    // because balances can change while the menu is open.
    private void select(ToolDef def, boolean money) {
        String permission = def.buyPermission();
        // A null or empty permission lets anyone buy.
        if (permission != null && !permission.isEmpty() && !player.hasPermission(permission)) {
            module.error(player, "shop-no-permission"); return;
        }
        boolean available = money ? def.moneyPrice() > 0 : def.shardPrice() > 0;
        if (!available) {
            module.error(player, "shop-not-for-sale",
                    Text.phParsed("currency", module.raw(money ? "currency-money" : "currency-shards")));
            return;
        }
        // canAfford sends its own error message, so here the flow just stops.
        if (!canAfford(def, money)) return;
        confirm(def, money);
    }

    private String price(ToolDef def, boolean money) {
        // Money uses the economy's formatting; shards are the number followed by the currency name
        // converted to plain text.
        return money ? module.plugin().economy().format(def.moneyPrice()) :
                Format.number(def.shardPrice()) + " " +
                        Text.plain(Text.parse(module.raw("currency-shards")));
    }

    private boolean canAfford(ToolDef def, boolean money) {
        if (money) {
            // Each currency sends its own message: money reports price and balance, shards report
            // the amount needed and the amount held.
            if (module.plugin().economy().has(player.getUniqueId(), def.moneyPrice())) return true;
            module.error(player, "shop-not-enough-money",
                    Text.ph("price", module.plugin().economy().format(def.moneyPrice())),
                    Text.ph("balance", module.plugin().economy().format(
                            module.plugin().economy().balance(player.getUniqueId()))));
            return false;
        }
        long have = module.shardStore().get(player.getUniqueId());
        if (have >= def.shardPrice()) return true;
        module.error(player, "shards-not-enough", Text.ph("needed", Format.number(def.shardPrice())),
                Text.ph("shards", Format.number(have)));
        return false;
    }

    private void confirm(ToolDef def, boolean money) {
        ConfigurationSection cfg = module.config().getConfigurationSection("gui.confirm");
        // Without a gui.confirm section, the title and both buttons fall back to built-in
        // defaults.
        Menu gui = new Menu(3, cfg == null ? "Confirm purchase" : cfg.getString("title", "Confirm purchase"));
        gui.fill(ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE));
        String price = price(def, money);
        // The tool sits in the centre slot 13, with buy buttons in 10 to 12 on its left and cancel
        // buttons in 14 to 16 on its right.
        gui.set(13, module.items().create(def, -1));

        ConfigurationSection yes = cfg == null ? null : cfg.getConfigurationSection("confirm");
        ConfigurationSection no = cfg == null ? null : cfg.getConfigurationSection("cancel");
        ItemStack yesItem = yes == null ? ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE).name("<green><b>Buy").build()
                : ItemBuilder.fromConfig(yes, Text.ph("price", price)).build();
        ItemStack noItem = no == null ? ItemBuilder.of(Material.RED_STAINED_GLASS_PANE).name("<red><b>Cancel").build()
                : ItemBuilder.fromConfig(no).build();
        for (int slot : new int[] {10, 11, 12}) gui.set(slot, yesItem, event -> buy(def, money));
        // Cancel returns to the shop at the saved page.
        for (int slot : new int[] {14, 15, 16}) gui.set(slot, noItem, event -> { module.fx(player, "click"); open(); });
        gui.open(player);
        module.fx(player, "open");
    }

    // Re-checks that the module is enabled and the tool definition unchanged, then the balance,
    // before taking payment and handing out the tool.
    private void buy(ToolDef def, boolean money) {
        // The identity check closes the menu without charging when the definition was replaced or
        // removed after the menu opened, or when the module is disabled.
        if (!module.isEnabled() || module.tool(def.id()) != def) { player.closeInventory(); return; }
        if (!canAfford(def, money)) { player.closeInventory(); return; }

        boolean paid = money
                ? module.plugin().economy().withdraw(player.getUniqueId(), def.moneyPrice())
                : module.shardStore().take(player.getUniqueId(), def.shardPrice());
        // A payment call that returns false closes the menu with an error, and no tool is given.
        if (!paid) {
            module.error(player, money ? "shop-not-enough-money" : "shards-not-enough",
                    Text.ph("price", price(def, true)), Text.ph("balance", module.plugin().economy().format(
                            module.plugin().economy().balance(player.getUniqueId()))),
                    Text.ph("needed", Format.number(def.shardPrice())),
                    Text.ph("shards", Format.number(module.shardStore().get(player.getUniqueId()))));
            player.closeInventory();
            return;
        }

        // The tool is created only after payment succeeds; give drops anything that does not fit
        // at the player's feet.
        ItemStack tool = module.items().create(def, -1);
        player.closeInventory();
        ToolItems.give(player, tool);
        module.msg(player, "shop-bought", Text.ph("tool", Compat.itemName(tool)),
                Text.ph("price", price(def, money)));
        module.fx(player, "purchase");
    }
}
