/*
 * Builds the chest menus of the orders exchange: a paged browser of everyone's live orders, a
 * paged list of the player's own orders, a create screen and a search-results picker. Each screen
 * reads its title, items and slot numbers from a "gui.<key>" config section and binds click
 * handlers that mostly play a sound and then rebuild a screen from scratch, so a change shows up
 * by reopening rather than by editing the open inventory. The browser's sort mode and page live
 * per player in a shared map, while the own-orders page travels as a method argument. Order
 * changes such as collecting, cancelling and picking a material are handed to the module.
 */
package com.norsaria.modules.orders;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.modules.economy.Market;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * All GUIs for the Orders exchange.
 * <p>
 * GUIs are declared in config (titles, names, lore, slots) and resolved at open
 * time via {@link ItemBuilder#fromConfig} + {@link Market#bar}/{@link Market#remaining}.
 * Sort/page are per-player session state; every change re-opens the inventory.
 */
final class OrdersMenu {

    /** Orders browser is 6 rows: 45 item slots + control bar. */
    static final int PAGE_SIZE = 45;

    /** Plugin GUI used by all order menus. */
    static class Holder extends Gui {
        Holder(int rows, String title, TagResolver... placeholders) {
            super(rows, title, placeholders);
        }
    }

    // ------------------------------------------------------------------
    // Sort state — session-only (not persisted).
    // ------------------------------------------------------------------
    private enum Sort { PRICE, NEWEST }

    /**
     * Browser state for one player; it starts on price sort, page 0, and browse clamps the page on
     * every open.
     */
    private static final class View {
        Sort sort = Sort.PRICE;
        int page;
    }

    /**
     * Keyed by player UUID and filled lazily by browse, so sort and page survive closing and
     * reopening the browser; a concurrent map because it is static and shared across players.
     */
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();

    private OrdersMenu() {
    }

    // ==================================================================
    // Config helpers
    // ==================================================================

    private static ConfigurationSection gui(OrdersModule m, String key) {
        // Resolves e.g. key "browse" to the section "gui.browse"; callers use the result directly.
        return m.config().getConfigurationSection("gui." + key);
    }

    /** Fixed-slot control: full gui section (name/lore/material). */
    private static ItemStack item(ConfigurationSection gui, String key, TagResolver... ph) {
        // Looks up the named child of an already resolved gui section, e.g. "next" inside
        // "gui.browse".
        return ItemBuilder.fromConfig(gui.getConfigurationSection(key), ph).build();
    }

    private static ItemStack filler(OrdersModule m) {
        // Material name comes from "gui.filler", with black stained glass passed as the fallback.
        return ItemBuilder.pane(ItemBuilder.material(m.config().getString("gui.filler"),
                Material.BLACK_STAINED_GLASS_PANE));
    }

    private static ItemStack border(OrdersModule m) {
        // Same as filler but reads "gui.border" and falls back to purple stained glass.
        return ItemBuilder.pane(ItemBuilder.material(m.config().getString("gui.border"),
                Material.PURPLE_STAINED_GLASS_PANE));
    }

    /** Shared placeholder set for order items. */
    static TagResolver[] placeholders(OrdersModule m, Order o) {
        long now = System.currentTimeMillis();
        // Length is clamped to at least 5 and defaults to 20, so a configured 3 still draws 5
        // segments.
        int barLen = Math.max(5, m.config().getInt("settings.progress-bar-length", 20));
        String bar = Market.bar(o.progress(), barLen,
                "<gradient:#a855f7:#ec4899>", "<dark_gray>", "|");
        // The status text is picked by the active flag and parsed as markup below, unlike the
        // plain ph values.
        String statusKey = o.active ? "gui.mine.status-active" : "gui.mine.status-done";
        String status = m.config().getString(statusKey, "");
        // Percent is floored, so a progress of 0.999 shows 99; time shows "-" for inactive orders
        // and otherwise the gap between expiry and now.
        return new TagResolver[]{
                Text.ph("item", OrdersModule.itemName(o.material)),
                Text.ph("owner", o.ownerName),
                Text.ph("each", m.money(o.price)),
                Text.ph("amount", Format.number(o.amount)),
                Text.ph("delivered", Format.number(o.delivered)),
                Text.ph("remaining", Format.number(o.remaining())),
                Text.ph("payout", m.money(o.escrow())),
                Text.phParsed("bar", bar),
                Text.ph("percent", (int) Math.floor(o.progress() * 100)),
                Text.ph("time", o.active ? Market.remaining(o.expires - now) : "-"),
                Text.ph("stored", Format.number(o.stored())),
                Text.phParsed("status", status)
        };
    }

    /** Material icon with template name + lore (+ context lines) applied. */
    private static ItemStack icon(OrdersModule m, Order o, ConfigurationSection template, List<String> extra) {
        // Placeholders are computed once and shared by the name, the template lore and any extra
        // lines appended after it.
        TagResolver[] ph = placeholders(m, o);
        ItemBuilder b = ItemBuilder.of(o.material)
                .name(template.getString("name", "<item>"), ph)
                .lore(template.getStringList("lore"), ph)
                .hideFlags();
        if (extra != null && !extra.isEmpty()) b.addLore(extra, ph);
        return b.build();
    }

    // ==================================================================
    // Browse — everyone's active orders, sortable and paged, own orders marked
    // ==================================================================

    static void browse(OrdersModule m, Player player, boolean openSound) {
        if (!m.isEnabled() || !player.isOnline()) return;
        ConfigurationSection g = gui(m, "browse");
        // Creates the player's View on first visit; later visits reuse it so paging and sorting
        // persist.
        View view = VIEWS.computeIfAbsent(player.getUniqueId(), k -> new View());

        long now = System.currentTimeMillis();
        List<Order> active = new ArrayList<>();
        for (Order o : m.orders()) {
            // Both checks are needed: an order still flagged active is hidden once its expiry time
            // has passed.
            if (o.active && o.expires > now) active.add(o);
        }
        // Both sorts are descending, so highest price or newest created comes first.
        active.sort(view.sort == Sort.PRICE
                ? Comparator.<Order>comparingDouble(o -> o.price).reversed()
                : Comparator.<Order>comparingLong(o -> o.created).reversed());

        // Ceiling division with a floor of one page: 0 orders gives 1, 45 gives 1, 46 gives 2.
        int pages = Math.max(1, (active.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The stored page may point past the end after orders vanish, e.g. page 3 with 2 pages
        // becomes 1.
        view.page = Math.max(0, Math.min(view.page, pages - 1));

        Holder inv = new Holder(6, g.getString("title", "Orders") + " <dark_gray>(" + (view.page + 1) + "/" + pages + ")");
        // The bottom row is filled first so the controls set later overwrite the filler in their
        // slots.
        for (int i = 45; i < 54; i++) inv.set(i, filler(m));

        // Page 1 starts at index 45, so slots 0 to 44 map to entries 45 to 89.
        int start = view.page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < active.size(); i++) {
            Order o = active.get(start + i);
            boolean own = o.owner.equals(player.getUniqueId());
            inv.set(i, icon(m, o, g.getConfigurationSection("order"), own ? g.getStringList("own-lore") : null),
                    event -> {
                        // The icon was drawn earlier, so the click re-checks that the order is
                        // still active and still known to the module before acting.
                        if (!o.active || m.get(o.id) == null) {
                            m.error(player, "not-available");
                            browse(m, player, false);
                            return;
                        }
                        // Clicking one's own order opens the own-orders list instead of delivering
                        // to it.
                        if (own) {
                            Market.fx(m, player, "click");
                            mine(m, player, 0);
                            return;
                        }
                        new DeliverMenu(m, player, o).open();
                    });
        }
        // The empty-state item goes to slot 22 by default, the middle of the grid.
        if (active.isEmpty()) inv.set(g.getInt("empty-slot", 22), item(g, "empty"));

        if (view.page > 0)
            inv.set(g.getInt("previous-slot", 45), item(g, "previous"), e -> {
                // Handlers change the shared View and rebuild, and the next browse clamps the page
                // again.
                view.page--;
                Market.fx(m, player, "page");
                browse(m, player, false);
            });
        if (view.page < pages - 1)
            inv.set(g.getInt("next-slot", 53), item(g, "next"), e -> {
                view.page++;
                Market.fx(m, player, "page");
                browse(m, player, false);
            });

        // Looks up "sort-names.price" or "sort-names.newest" and falls back to the enum name.
        String sortName = g.getString("sort-names." + view.sort.name().toLowerCase(Locale.ROOT), view.sort.name());
        inv.set(g.getInt("sort-slot", 46), item(g, "sort", Text.ph("sort", sortName)), e -> {
            // Toggling the sort restarts at page 0, since the old page no longer means the same
            // entries.
            view.sort = (view.sort == Sort.PRICE) ? Sort.NEWEST : Sort.PRICE;
            view.page = 0;
            Market.fx(m, player, "click");
            browse(m, player, false);
        });
        inv.set(g.getInt("create-slot", 48), item(g, "create"), e -> {
            Market.fx(m, player, "click");
            create(m, player);
        });
        // The total counts active orders across all pages, not only the ones on this page.
        inv.set(g.getInt("info-slot", 49), item(g, "info",
                Text.ph("balance", m.money(m.plugin().economy().balance(player.getUniqueId()))),
                Text.ph("total", active.size()),
                Text.ph("hours", Format.number(m.config().getDouble("settings.duration-hours", 72)))));

        int limit = m.limit(player);
        int waiting = m.waiting(player.getUniqueId());
        // The limit shows as an infinity sign when the module reports Integer.MAX_VALUE, and the
        // item glows when anything is waiting.
        inv.set(g.getInt("mine-slot", 50),
                ItemBuilder.fromConfig(g.getConfigurationSection("mine"),
                                Text.ph("count", m.activeCount(player.getUniqueId())),
                                Text.ph("limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit)),
                                Text.ph("waiting", Format.number(waiting)))
                        .meta(meta -> meta.setEnchantmentGlintOverride(waiting > 0))
                        .build(),
                e -> {
                    Market.fx(m, player, "click");
                    mine(m, player, 0);
                });
        inv.set(g.getInt("refresh-slot", 51), item(g, "refresh"), e -> {
            Market.fx(m, player, "click");
            browse(m, player, false);
        });
        inv.set(g.getInt("close-slot", 52), item(g, "close"), e -> player.closeInventory());
        inv.open(player);
        // Only the initial open plays the open sound; internal rebuilds pass false and play their
        // own click or page sound.
        if (openSound) Market.fx(m, player, "open");
    }

    // ==================================================================
    // My orders — with collect-on-click and progress
    // ==================================================================

    static void mine(OrdersModule m, Player player, int page) {
        if (!m.isEnabled() || !player.isOnline()) return;
        ConfigurationSection g = gui(m, "mine");

        List<Order> mine = new ArrayList<>();
        // Unlike browse, this includes finished and expired orders so their stored items can still
        // be collected.
        for (Order o : m.orders()) if (o.owner.equals(player.getUniqueId())) mine.add(o);
        // Active orders sort before finished ones because false orders before true, then newest
        // first within each group.
        mine.sort(Comparator.comparing((Order o) -> !o.active)
                .thenComparing(Comparator.<Order>comparingLong(o -> o.created).reversed()));

        int pages = Math.max(1, (mine.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The clamped page is captured by the click handlers below, so they reopen the same page
        // after acting.
        int current = Math.max(0, Math.min(page, pages - 1));
        Holder inv = new Holder(6, g.getString("title", "My Orders") + " <dark_gray>(" + (current + 1) + "/" + pages + ")");
        for (int i = 45; i < 54; i++) inv.set(i, filler(m));

        int start = current * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < mine.size(); i++) {
            Order o = mine.get(start + i);
            ItemStack stack = icon(m, o, g.getConfigurationSection("order"), null);
            // A glint marks orders that hold stored items ready to collect.
            if (o.stored() > 0) stack.editMeta(meta -> meta.setEnchantmentGlintOverride(true));
            inv.set(i, stack, event -> {
                // Shift right-click asks to cancel; any other click collects and redraws the same
                // page.
                if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    confirmCancel(m, player, o, current);
                } else {
                    m.collect(player, o, false);
                    mine(m, player, current);
                }
            });
        }
        if (mine.isEmpty()) inv.set(g.getInt("empty-slot", 22), item(g, "empty"));

        ConfigurationSection browse = gui(m, "browse");
        // Paging reuses the browser's previous and next items but sits at fixed slots 48 and 50.
        if (current > 0)
            inv.set(48, item(browse, "previous"), e -> {
                Market.fx(m, player, "page");
                mine(m, player, current - 1);
            });
        if (current < pages - 1)
            inv.set(50, item(browse, "next"), e -> {
                Market.fx(m, player, "page");
                mine(m, player, current + 1);
            });
        inv.set(g.getInt("back-slot", 45), item(g, "back"), e -> {
            Market.fx(m, player, "click");
            browse(m, player, false);
        });
        // The create button also borrows its look from the browser's config section.
        inv.set(g.getInt("create-slot", 49), item(browse, "create"), e -> {
            Market.fx(m, player, "click");
            create(m, player);
        });
        inv.set(g.getInt("close-slot", 53), item(g, "close"), e -> player.closeInventory());
        inv.open(player);
    }

    /** Active orders need a confirm dialog showing the refund; finished ones are just collected. */
    private static void confirmCancel(OrdersModule m, Player player, Order order, int page) {
        // A finished order has no escrow to refund, so it is collected without a dialog.
        if (!order.active) {
            m.collect(player, order, false);
            mine(m, player, page);
            return;
        }
        // Refund shows the order's escrow and stored shows items that will also be returned.
        TagResolver[] ph = {
                Text.ph("refund", m.money(order.escrow())),
                Text.ph("stored", Format.number(order.stored()))
        };
        ItemStack display = icon(m, order, gui(m, "mine").getConfigurationSection("order"), null);
        // Confirming cancels then reopens the same page; declining just reopens it.
        Market.confirm(m, player, "gui.confirm-cancel", display,
                () -> {
                    m.cancel(player, order);
                    mine(m, player, page);
                },
                () -> mine(m, player, page),
                ph);
    }

    // ==================================================================
    // Create — pick the item to place an order for
    // ==================================================================

    static void create(OrdersModule m, Player player) {
        if (!m.isEnabled() || !player.isOnline()) return;
        ConfigurationSection g = gui(m, "create");
        Holder inv = new Holder(3, g.getString("title", "Create an order"));
        inv.fill(filler(m));
        inv.border(border(m));

        Material held = player.getInventory().getItemInMainHand().getType();
        // An empty hand shows an item whose click only reports an unknown material with "-" as
        // input.
        if (held.isAir()) {
            inv.set(g.getInt("hand-slot", 11), item(g, "hand-empty"), e -> m.error(player, "unknown-material", Text.ph("input", "-")));
        } else {
            ConfigurationSection handCfg = g.getConfigurationSection("hand");
            TagResolver[] ph = {Text.ph("item", OrdersModule.itemName(held))};
            inv.set(g.getInt("hand-slot", 11), ItemBuilder.of(held)
                            .name(handCfg.getString("name", "<item>"), ph)
                            .lore(handCfg.getStringList("lore"), ph)
                            .glow().hideFlags().build(),
                    e -> {
                        Market.fx(m, player, "click");
                        // The menu is closed before the module takes over material choice.
                        player.closeInventory();
                        m.chooseMaterial(player, held);
                    });
        }

        // The menu gives way to a chat prompt; the answer runs the search and cancelling reopens
        // this screen.
        inv.set(g.getInt("search-slot", 15), item(g, "search"), e -> ChatInput.ask(player,
                m.raw("ask-search"),
                input -> {
                    // Search is capped at 200 matches before blacklisted materials are dropped, so
                    // fewer may remain.
                    List<Material> found = Market.searchMaterials(input, 200);
                    found.removeIf(m::blacklisted);
                    if (found.isEmpty()) {
                        m.error(player, "no-results", Text.ph("input", input));
                        create(m, player);
                    } else if (found.size() == 1) {
                        m.chooseMaterial(player, found.get(0));
                    } else {
                        results(m, player, input, found);
                    }
                },
                () -> create(m, player)));

        inv.set(g.getInt("back-slot", 22), item(g, "back"), e -> {
            Market.fx(m, player, "click");
            browse(m, player, false);
        });
        inv.open(player);
        Market.fx(m, player, "open");
    }

    private static void results(OrdersModule m, Player player, String input, List<Material> found) {
        ConfigurationSection g = gui(m, "results");
        List<String> lore = g.getStringList("item-lore");
        // Every "<" is removed from the typed text so it cannot open a tag in the title, e.g.
        // "<red>x" becomes "red>x".
        String title = g.getString("title", "Pick an item").replace("<input>", input.replace("<", ""));
        // PagedGui pages the matches itself; each icon carries the configured lore and a click
        // closes the menu and chooses that material.
        new PagedGui<>(player, title, found,
                material -> ItemBuilder.of(material).addLore(lore).hideFlags().build(),
                (material, event) -> {
                    player.closeInventory();
                    m.chooseMaterial(player, material);
                })
                .border(border(m))
                .open();
        Market.fx(m, player, "open");
    }
}
