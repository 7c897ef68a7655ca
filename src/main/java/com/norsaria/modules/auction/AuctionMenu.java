/*
 * Builds the chest menus for browsing auction listings and for the player's collection bin. Each
 * player has a View kept in a static map keyed by UUID. browse reads that View, filters and sorts
 * the listings, clamps the page and lays out a six-row menu. Its click handlers change the View
 * and then call browse again to redraw. Clicking a listing goes through click to a confirmation
 * dialog, which calls back into the module to buy, cancel or remove and then reopens the browser.
 * collect works the same way for stored items, but it takes its page as an argument instead of
 * keeping it in the View.
 */
package com.norsaria.modules.auction;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.modules.economy.Market;
import com.norsaria.modules.tools.ToolsModule;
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
 * The auction browsing interface: listings area, navigation row, sort/search/mine buttons, the info
 * panel and the collection-bin entry point.
 */
final class AuctionMenu {

    /**
     * Five rows of nine slots hold entries. Slots 45 to 53, the sixth row, hold the filler and the
     * control buttons in both menus.
     */
    static final int PAGE_SIZE = 45;

    /** Inventory holder for the auction menus. */
    static final class Holder extends Gui {
        Holder(int rows, String title, TagResolver... ph) {
            super(rows, title, ph);
        }
    }

    /** How the browser orders listings. */
    enum Sort {
        /**
         * The sort button cycles through these by ordinal, NEWEST to CHEAPEST to EXPENSIVE and
         * back. sortItem uses each lowercased name as both a config key and a placeholder name.
         */
        NEWEST, CHEAPEST, EXPENSIVE
    }

    /** Per-player browsing state. */
    static final class View {
        /**
         * A null or empty search means no text filter, mine limits the list to the viewer's own
         * listings, and page is zero-based and is clamped by browse before use.
         */
        Sort sort = Sort.NEWEST;
        String search;
        boolean mine;
        int page;
    }

    /**
     * Nothing in this class removes entries, so a player's sort, search and page persist from one
     * menu opening to the next.
     */
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();

    private AuctionMenu() {
    }

    static View view(Player player) {
        // Returns the same mutable View on every call, so lambdas that captured it see later
        // changes.
        return VIEWS.computeIfAbsent(player.getUniqueId(), u -> new View());
    }

    private static ConfigurationSection gui(AuctionModule m) {
        return m.config().getConfigurationSection("gui");
    }

    private static ItemStack from(ConfigurationSection gui, String key,
                                  TagResolver... ph) {
        return ItemBuilder.fromConfig(gui.getConfigurationSection(key), ph).build();
    }

    /** The listings visible to this player under the current view, filtered and sorted. */
    private static List<AuctionStorage.Listing> filtered(AuctionModule m, Player player, View view) {
        // Taken once so that every listing is checked for expiry against the same instant.
        long now = System.currentTimeMillis();
        // The query is lowercased and trimmed, so a whitespace-only search becomes empty and the
        // isEmpty check below skips filtering.
        String query = view.search == null ? null : view.search.toLowerCase(Locale.ROOT).trim();
        List<AuctionStorage.Listing> out = new ArrayList<>();
        for (AuctionStorage.Listing listing : m.listings()) {
            if (listing.expired(now)) {
                continue;
            }
            // Expired tools are hidden from the listings.
            if (ToolsModule.isExpiredTool(listing.item())) {
                continue;
            }
            // Only applies when the mine toggle is on.
            if (view.mine && !listing.seller().equals(player.getUniqueId())) {
                continue;
            }
            if (query != null && !query.isEmpty() && !matches(listing.item(), query)) {
                continue;
            }
            out.add(listing);
        }
        Comparator<AuctionStorage.Listing> order;
        // Example for NEWEST: listings created at 100, 300 and 200 come out as 300, 200, 100.
        order = switch (view.sort) {
            case NEWEST -> Comparator.comparingLong(AuctionStorage.Listing::created).reversed();
            case CHEAPEST -> Comparator.comparingDouble(AuctionStorage.Listing::price);
            case EXPENSIVE -> Comparator.comparingDouble(AuctionStorage.Listing::price).reversed();
        };
        // List.sort is stable, so listings with equal prices keep the order m.listings() gave
        // them.
        out.sort(order);
        return out;
    }

    private static boolean matches(ItemStack item, String query) {
        // Matches on the plain display name or the material name with underscores as spaces. For
        // example, the query "diamond_sw" becomes "diamond sw" and matches DIAMOND_SWORD ("diamond
        // sword") on the material side.
        String name = Market.plainName(item).toLowerCase(Locale.ROOT);
        String material = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return name.contains(query) || material.contains(query.replace('_', ' '));
    }

    /** Opens the browser at the stored page/sort/search state. */
    static void browse(AuctionModule m, Player player) {
        // Does nothing once the module is disabled or the player has left, so delayed callbacks
        // such as chat input don't reopen the menu for them.
        if (!m.isEnabled() || !player.isOnline()) {
            return;
        }
        View view = view(player);
        ConfigurationSection gui = gui(m);
        List<AuctionStorage.Listing> list = filtered(m, player, view);
        // Ceiling division: 46 listings give (46+44)/45 = 2 pages, and 0 listings give 0, which
        // max raises to 1.
        int pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps a page that is out of range because listings vanished or turn stepped past the
        // end. For example, page 3 with 2 pages becomes 1.
        view.page = Math.max(0, Math.min(view.page, pages - 1));

        String title = gui.getString(view.mine ? "my-title" : "title", "Auction House")
                + " <dark_gray>(" + (view.page + 1) + "/" + pages + ")";
        Holder menu = new Holder(6, title);

        ItemStack filler = ItemBuilder.pane(
                ItemBuilder.material(gui.getString("filler"), Material.BLACK_STAINED_GLASS_PANE));
        // The bottom row is filled first, and the later set calls for the controls overwrite these
        // slots.
        for (int slot = PAGE_SIZE; slot < 54; slot++) {
            menu.set(slot, filler);
        }

        long now = System.currentTimeMillis();
        boolean admin = player.hasPermission("core.auction.admin");
        int start = view.page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < list.size(); i++) {
            AuctionStorage.Listing listing = list.get(start + i);
            boolean own = listing.seller().equals(player.getUniqueId());
            // Each handler captures the listing object itself, so a click acts on that listing
            // even if the order has since changed.
            menu.set(i, icon(m, listing, own, admin, now), event ->
                    click(m, player, listing, own, admin, event.getClick()));
        }
        if (list.isEmpty()) {
            menu.set(gui.getInt("empty-slot", 22), from(gui, "empty"));
        }

        // The arrows appear only when there is a page in that direction.
        if (view.page > 0) {
            menu.set(gui.getInt("previous-slot", 45), from(gui, "previous"), e -> turn(m, player, -1));
        }
        if (view.page < pages - 1) {
            menu.set(gui.getInt("next-slot", 53), from(gui, "next"), e -> turn(m, player, 1));
        }

        menu.set(gui.getInt("sort-slot", 46), sortItem(gui, view.sort), e -> {
            // Advances to the next Sort and resets to the first page, because the old page index
            // means nothing under the new order.
            view.sort = Sort.values()[(view.sort.ordinal() + 1) % Sort.values().length];
            view.page = 0;
            Market.fx(m, player, "click");
            browse(m, player);
        });

        String query = view.search == null || view.search.isEmpty()
                ? gui.getString("search-none", "none") : view.search;
        menu.set(gui.getInt("search-slot", 47),
                from(gui, "search", Text.ph("query", query)), e -> {
                    // A right-click clears the search. Any other click asks for text in chat, and
                    // both an answer and a cancel reopen the browser.
                    if (e.getClick().isRightClick()) {
                        view.search = null;
                        view.page = 0;
                        Market.fx(m, player, "click");
                        browse(m, player);
                        return;
                    }
                    ChatInput.ask(player, m.raw("search-prompt"), input -> {
                        // The raw input is stored, and filtered lowercases and trims it when it is
                        // applied.
                        view.search = input;
                        view.page = 0;
                        browse(m, player);
                    }, () -> browse(m, player));
                });

        int active = m.activeCount(player.getUniqueId());
        int limit = m.limit(player);
        menu.set(gui.getInt("mine-slot", 48), ItemBuilder.fromConfig(gui.getConfigurationSection("mine"),
                        Text.phParsed("state", gui.getString(view.mine ? "mine-on" : "mine-off", "")),
                        Text.ph("count", active),
                        Text.ph("limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit)))
                .meta(meta -> meta.setEnchantmentGlintOverride(view.mine)).build(), e -> {
                    // Toggling mine resets the page because the filtered list changes size.
                    view.mine = !view.mine;
                    view.page = 0;
                    Market.fx(m, player, "click");
                    browse(m, player);
                });

        // total is the unfiltered size of m.listings(), so it can include expired or hidden
        // listings that the pages leave out.
        menu.set(gui.getInt("info-slot", 49), from(gui, "info",
                Text.ph("balance", m.money(m.plugin().economy().balance(player.getUniqueId()))),
                Text.ph("total", m.listings().size()),
                Text.ph("fee", Format.number(m.config().getDouble("listing.fee-percent", 0.0))),
                Text.ph("tax", Format.number(m.config().getDouble("listing.tax-percent", 0.0))),
                Text.ph("hours", Format.number(m.config().getDouble("listing.duration-hours", 48.0)))));

        // The collect button glints only when at least one stored item is waiting.
        int waiting = m.stored(player.getUniqueId()).size();
        menu.set(gui.getInt("collect-slot", 50), ItemBuilder.fromConfig(gui.getConfigurationSection("collect"),
                        Text.ph("count", waiting))
                .meta(meta -> meta.setEnchantmentGlintOverride(waiting > 0)).build(), e -> {
                    Market.fx(m, player, "click");
                    collect(m, player, 0);
                });

        // Refresh simply redraws, which re-reads and re-filters the listings.
        menu.set(gui.getInt("refresh-slot", 51), from(gui, "refresh"), e -> {
            Market.fx(m, player, "click");
            browse(m, player);
        });
        menu.set(gui.getInt("close-slot", 52), from(gui, "close"), e -> player.closeInventory());

        menu.open(player);
    }

    /** Opens the browser and plays the open sound. */
    static void open(AuctionModule m, Player player) {
        // The sound plays after browse, which returns early when the module is disabled or the
        // player is offline.
        browse(m, player);
        Market.fx(m, player, "open");
    }

    private static void turn(AuctionModule m, Player player, int delta) {
        // The page may step out of range here, and browse clamps it.
        view(player).page += delta;
        Market.fx(m, player, "page");
        browse(m, player);
    }

    /**
     * Builds one parsed placeholder per Sort, named by its lowercase name. For example, with
     * CHEAPEST current, the placeholder "cheapest" gets the sort-active line and the other two get
     * sort-inactive.
     */
    private static ItemStack sortItem(ConfigurationSection gui, Sort current) {
        List<TagResolver> ph = new ArrayList<>();
        for (Sort sort : Sort.values()) {
            String key = sort.name().toLowerCase(Locale.ROOT);
            String name = gui.getString("sort-names." + key, key);
            // <name> is replaced as plain text before parsing, so a sort name can carry its own
            // markup.
            String line = gui.getString(sort == current ? "sort-active" : "sort-inactive", "<name>")
                    .replace("<name>", name);
            ph.add(Text.phParsed(key, line));
        }
        return ItemBuilder.fromConfig(gui.getConfigurationSection("sort"), ph.toArray(new TagResolver[0]))
                .build();
    }

    /** One listing rendered as a menu icon. */
    private static ItemStack icon(AuctionModule m, AuctionStorage.Listing listing, boolean own, boolean admin,
                                  long now) {
        ItemStack item = ToolsModule.displayCopy(listing.item());
        TagResolver[] ph = {
                Text.ph("seller", listing.sellerName() == null ? "?" : listing.sellerName()),
                Text.ph("price", m.money(listing.price())),
                Text.ph("each", m.money(listing.price() / Math.max(1, item.getAmount()))),
                Text.ph("time", Market.remaining(listing.expires() - now)),
                Text.ph("amount", item.getAmount())
        };
        ItemBuilder builder = ItemBuilder.of(item).addLore(
                m.config().getStringList(own ? "gui.own-listing-lore" : "gui.listing-lore"), ph);
        // Admin lore only goes on other players' listings, which matches the condition click uses
        // for admin removal.
        if (admin && !own) {
            builder.addLore(m.config().getStringList("gui.admin-lore"), ph);
        }
        return builder.build();
    }

    /** Routes a listing click: own listing cancels, admin shift-right removes, everyone else buys. */
    private static void click(AuctionModule m, Player player, AuctionStorage.Listing listing, boolean own,
                              boolean admin, ClickType click) {
        // The menu may be stale because another player bought the listing or it was removed after
        // the icons were drawn, so availability is checked again here.
        if (!m.isListed(listing.id())) {
            m.error(player, "not-available");
            browse(m, player);
            return;
        }
        // An admin shift-right-clicking their own listing falls through to the normal cancel path.
        if (admin && !own && click == ClickType.SHIFT_RIGHT) {
            m.adminRemove(player, listing.id());
            browse(m, player);
            return;
        }
        // The confirm dialog gets a clone, so nothing it does to the display item reaches the
        // stored listing.
        ItemStack display = listing.item().clone();

        if (own) {
            // Accepting cancels the listing, and declining just returns to the browser.
            Market.confirm(m, player, "gui.confirm-cancel", display, () -> {
                m.cancel(player, listing.id());
                browse(m, player);
            }, () -> browse(m, player));
            return;
        }

        TagResolver[] ph = {
                Text.ph("price", m.money(listing.price())),
                Text.ph("seller", listing.sellerName() == null ? "?" : listing.sellerName()),
                Text.ph("balance", m.money(m.plugin().economy().balance(player.getUniqueId())))
        };
        Market.confirm(m, player, "gui.confirm-buy", display, () -> {
            m.buy(player, listing.id());
            browse(m, player);
        }, () -> browse(m, player), ph);
    }

    /** Opens the player's collection bin at the given page. */
    static void collect(AuctionModule m, Player player, int page) {
        if (!m.isEnabled() || !player.isOnline()) {
            return;
        }
        ConfigurationSection gui = m.config().getConfigurationSection("gui.collect-menu");
        ConfigurationSection root = gui(m);
        // Copied so the page is laid out from a snapshot of the stored items.
        List<AuctionStorage.Stored> items = new ArrayList<>(m.stored(player.getUniqueId()));
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // For example, claiming the only item on page 2 calls collect with page 1 when just one
        // page remains, and it clamps to 0.
        int current = Math.max(0, Math.min(page, pages - 1));

        Holder menu = new Holder(6, gui.getString("title", "Collection Bin")
                + " <dark_gray>(" + (current + 1) + "/" + pages + ")");
        ItemStack filler = ItemBuilder.pane(
                ItemBuilder.material(root.getString("filler"), Material.BLACK_STAINED_GLASS_PANE));
        for (int slot = PAGE_SIZE; slot < 54; slot++) {
            menu.set(slot, filler);
        }

        int start = current * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < items.size(); i++) {
            AuctionStorage.Stored stored = items.get(start + i);
            // Unknown reasons fall back to the raw reason key as the label.
            String reason = gui.getString("reasons." + stored.reason(), stored.reason());
            ItemStack icon = ItemBuilder.of(stored.item())
                    .addLore(gui.getStringList("item-lore"), Text.ph("reason", reason)).build();
            // Each click claims that one entry and redraws the same page, and the clamp above
            // handles a page that has shrunk.
            menu.set(i, icon, e -> {
                m.claim(player, stored, false);
                collect(m, player, current);
            });
        }
        if (items.isEmpty()) {
            menu.set(root.getInt("empty-slot", 22),
                    ItemBuilder.fromConfig(root.getConfigurationSection("empty"))
                            .name(m.raw("collect-empty")).lore(List.of()).build());
        }

        if (current > 0) {
            // Unlike in browse, these arrow slots are fixed at 48 and 50 rather than read from
            // config.
            menu.set(48, from(root, "previous"), e -> {
                Market.fx(m, player, "page");
                collect(m, player, current - 1);
            });
        }
        if (current < pages - 1) {
            menu.set(50, from(root, "next"), e -> {
                Market.fx(m, player, "page");
                collect(m, player, current + 1);
            });
        }

        menu.set(gui.getInt("back-slot", 45), from(gui, "back"), e -> {
            Market.fx(m, player, "click");
            browse(m, player);
        });
        // Claim-all returns to the first page because the bin is expected to shrink.
        menu.set(gui.getInt("claim-all-slot", 49), from(gui, "claim-all"), e -> {
            m.claimAll(player);
            collect(m, player, 0);
        });
        menu.set(gui.getInt("close-slot", 53), from(gui, "close"), e -> player.closeInventory());
        menu.open(player);
    }
}
