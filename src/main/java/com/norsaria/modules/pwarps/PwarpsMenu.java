/*
 * Builds and drives the chest menus for player warps: a paged public browser, an owner/admin
 * editor, a category picker and a 1-5 star rating popup, all opened as Holder instances so they
 * can be recognised and closed together. Per-player browser filters and the current page live in a
 * View map keyed by UUID, and every browser control changes that View and then calls browse again
 * to re-render from scratch. Editor actions run through guard, which re-checks that the warp still
 * exists and is editable, and saved then persists the change and reopens the editor. Editor chat
 * prompts wrap their callbacks in guard too, because those callbacks run after the menu has been
 * closed.
 */
package com.norsaria.modules.pwarps;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.modules.economy.Market;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The player-facing menus: the public browser with category / sort / search / my-warps,
 * the per-warp owner editor, the category picker, and the rating popup.
 */
final class PwarpsMenu {

    /** Sort modes. Order follows the sort button's left-click cycling. */
    enum Sort { VISITS, RATING, NEWEST }

    /** Marker holder so listeners/close-all can tell our inventories apart from any other plugin's. */
    static final class Holder extends Gui {
        Holder(int rows, String title, TagResolver... placeholders) {
            super(rows, title, placeholders);
        }
    }

    /**
     * Per-player browser view state - which filter is active and which page is shown. Survives
     * across page turns; dropped via {@link #forget}.
     */
    static final class View {
        /**
         * Null means every category; otherwise it is compared case-insensitively against each
         * warp's category, with uncategorised warps counted under the module's default category.
         */
        String category;
        Sort sort = Sort.VISITS;
        /**
         * Null or empty means no query; the raw chat input is kept here and only lowercased and
         * trimmed when filtering.
         */
        String search;
        /**
         * When set, only warps the viewer owns are listed, and the title and empty-list item
         * switch to their "mine" variants.
         */
        boolean mine;
        /**
         * Zero-based page index; browse clamps it into range before rendering, so callers may step
         * it past either end.
         */
        int page;
    }

    private final PlayerWarpsModule module;
    /**
     * Entries are only removed by forget or closeAll, so a player's filters survive between
     * openings of the browser.
     */
    private final Map<UUID, View> views = new HashMap<>();

    PwarpsMenu(PlayerWarpsModule module) {
        this.module = module;
    }

    /** Browser view state, created on first use from the configured default sort. */
    View view(Player player) {
        // The default sort is read only when the view is first created, so later config changes
        // reach a player only after forget drops the view.
        return views.computeIfAbsent(player.getUniqueId(), id -> {
            View view = new View();
            try {
                // The config value is uppercased before lookup, so "rating" selects RATING; any
                // unknown name throws and falls back to VISITS.
                view.sort = Sort.valueOf(module.config()
                        .getString("gui.browser.default-sort", "VISITS").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                view.sort = Sort.VISITS;
            }
            return view;
        });
    }

    /** Drop a player's view state. */
    void forget(Player player) {
        views.remove(player.getUniqueId());
    }

    /** Close every open pwarp inventory and clear all view state. */
    void closeAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only inventories whose holder is a Holder are closed, leaving other plugins' menus
            // open.
            if (Compat.topInventory(player).getHolder() instanceof Holder) player.closeInventory();
        }
        // Views are cleared after closing, so the next browse for any player starts from the
        // configured defaults.
        views.clear();
    }

    /** A menu section, created empty in the config when missing. */
    private ConfigurationSection gui(String path) {
        ConfigurationSection section = module.config().getConfigurationSection("gui." + path);
        // A missing section is created empty, so later getX calls return their coded defaults
        // instead of failing on null.
        return section != null ? section : module.config().createSection("gui." + path);
    }

    /** Build an item from a child section of the given config section. */
    private static ItemStack item(ConfigurationSection section, String key, TagResolver... placeholders) {
        return ItemBuilder.fromConfig(section.getConfigurationSection(key), placeholders).build();
    }

    /** The decorative filler pane for a menu, built from the section's "filler" key. */
    private static ItemStack filler(ConfigurationSection section) {
        return ItemBuilder.pane(ItemBuilder.material(section.getString("filler"), Material.BLACK_STAINED_GLASS_PANE));
    }

    /** Place a configured button, skipping disabled ones (negative slot) and unknown sections. */
    private static void button(Gui menu, ConfigurationSection gui, String key, TagResolver[] placeholders,
                               Consumer<InventoryClickEvent> onClick) {
        ConfigurationSection section = gui.getConfigurationSection(key);
        // A missing slot key reads as -1, so a button section without a slot counts as disabled
        // just like one with a negative slot.
        if (section == null || section.getInt("slot", -1) < 0) return;
        menu.set(section.getInt("slot"), ItemBuilder.fromConfig(section, placeholders).build(), onClick);
    }

    /** Open (or re-render) the public browser at the player's current page. */
    void browse(Player player, boolean reset) {
        // Re-renders triggered from chat callbacks or clicks do nothing once the module is off or
        // the player has left.
        if (!module.isEnabled() || !player.isOnline()) return;
        View view = view(player);
        // A reset drops "mine", search and page but keeps the chosen category and sort.
        if (reset) {
            view.mine = false;
            view.search = null;
            view.page = 0;
        }
        ConfigurationSection gui = gui("browser");
        // Rows are clamped to 3..6, which keeps at least one middle row for the fallback content
        // slots.
        int rows = Math.max(3, Math.min(6, gui.getInt("rows", 6)));
        List<Integer> slots = contentSlots(gui, rows);
        List<PlayerWarp> list = filtered(player, view, view.category);
        // Ceiling division with a one-page minimum: 29 warps over 28 slots gives (29 + 27) / 28 =
        // 2 pages, and 0 warps still gives 1 page.
        int pages = Math.max(1, (list.size() + slots.size() - 1) / Math.max(1, slots.size()));
        // Clamping fixes a stale page after warps disappear or a filter shrinks the list, e.g.
        // page 3 of a list that now has 2 pages shows page 2.
        view.page = Math.max(0, Math.min(view.page, pages - 1));

        String categoryName = view.category == null
                ? gui.getString("all-name", "<white>All")
                : module.categoryName(view.category);
        Holder menu = new Holder(rows,
                gui.getString(view.mine ? "title-mine" : "title", "Player Warps"),
                Text.ph("page", view.page + 1), Text.ph("pages", pages),
                Text.phParsed("category", categoryName));
        ItemStack filler = filler(gui);
        Set<Integer> content = new HashSet<>(slots);
        // Every slot outside the content area gets filler first; category tabs and controls placed
        // later overwrite it in their own slots.
        for (int slot = 0; slot < rows * 9; slot++) if (!content.contains(slot)) menu.set(slot, filler);

        placeCategories(menu, gui, player, view);

        // Index of the first warp on this page, e.g. page index 1 with 28 slots starts at list
        // entry 28.
        int start = view.page * slots.size();
        for (int i = 0; i < slots.size() && start + i < list.size(); i++) {
            PlayerWarp warp = list.get(start + i);
            // The lambda captures this warp object, so a click acts on it even if the list order
            // changes before the click arrives.
            menu.set(slots.get(i), icon(player, warp), event -> click(player, warp, event.getClick()));
        }
        if (list.isEmpty()) {
            // The empty-list item has no click handler and defaults to slot 22, which lies in the
            // middle row of a 6-row menu.
            ConfigurationSection empty = gui.getConfigurationSection(view.mine ? "empty-mine" : "empty");
            if (empty != null) {
                menu.set(empty.getInt("slot", 22),
                        ItemBuilder.fromConfig(empty, Text.ph("label", "pwarp")).build());
            }
        }

        // Controls are placed after the warp cards, so a control sharing a slot with content
        // replaces that card.
        placeControls(menu, gui, player, view, pages);
        menu.open(player);
        // The open sound plays only on a fresh open, not on page, filter or sort re-renders.
        if (reset) module.fx(player, "open");
    }

    /** Configured content slots, falling back to the whole middle block when absent/invalid. */
    private static List<Integer> contentSlots(ConfigurationSection gui, int rows) {
        List<Integer> slots = new ArrayList<>();
        // Configured slots outside the menu's size are dropped silently.
        for (int slot : gui.getIntegerList("content-slots")) if (slot >= 0 && slot < rows * 9) slots.add(slot);
        // The fallback skips the top and bottom rows, e.g. 6 rows gives slots 9..44 (36 slots) and
        // 3 rows gives 9..17.
        if (slots.isEmpty()) for (int slot = 9; slot < (rows - 1) * 9; slot++) slots.add(slot);
        return slots;
    }

    /** Render the category tabs (plus an "All" tab when configured). */
    private void placeCategories(Holder menu, ConfigurationSection gui, Player player, View view) {
        List<String> selectedLore = gui.getStringList("category-selected-lore");
        List<String> lore = gui.getStringList("category-lore");

        ConfigurationSection all = gui.getConfigurationSection("category-all");
        if (all != null && all.getInt("slot", -1) >= 0) {
            // The count passes a null category but keeps the view's mine, locked and search
            // filters, so it matches what the "All" tab would list.
            int count = filtered(player, view, null).size();
            ItemBuilder builder = ItemBuilder.fromConfig(all, Text.ph("count", count))
                    .addLore(view.category == null ? selectedLore : lore, Text.ph("count", count));
            if (view.category == null) builder.glow();
            menu.set(all.getInt("slot"), builder.build(), e -> selectCategory(player, view, null));
        }

        ConfigurationSection configured = module.config().getConfigurationSection("categories");
        if (configured == null) return;
        for (String key : configured.getKeys(false)) {
            ConfigurationSection category = configured.getConfigurationSection(key);
            if (category == null || category.getInt("slot", -1) < 0) continue;
            // equalsIgnoreCase returns false for a null view category, so no configured tab is
            // selected while "All" is active.
            boolean selected = key.equalsIgnoreCase(view.category);
            int count = filtered(player, view, key).size();
            ItemBuilder builder = ItemBuilder.fromConfig(category, Text.ph("count", count))
                    .addLore(selected ? selectedLore : lore, Text.ph("count", count));
            if (selected) builder.glow();
            // Clicking the selected tab passes null and returns to the unfiltered view, making
            // each tab a toggle.
            menu.set(category.getInt("slot"), builder.hideFlags().build(),
                    e -> selectCategory(player, view, selected ? null : key));
        }
    }

    /** Switch the browser's category filter and return to page one. */
    private void selectCategory(Player player, View view, String category) {
        view.category = category;
        // Page resets because the old index may not exist in the new category's list.
        view.page = 0;
        module.fx(player, "click");
        browse(player, false);
    }

    /** Place pagination, sort, search, mine, info and close controls. */
    private void placeControls(Holder menu, ConfigurationSection gui, Player player, View view, int pages) {
        TagResolver[] none = new TagResolver[0];
        // Previous and next buttons are only placed when there is a page in that direction.
        if (view.page > 0) button(menu, gui, "previous", none, e -> turn(player, view, -1));
        if (view.page < pages - 1) button(menu, gui, "next", none, e -> turn(player, view, 1));

        String active = gui.getString("sort-active", "<green>▶ <white>%name%");
        String inactive = gui.getString("sort-inactive", "<dark_gray>  <gray>%name%");
        List<TagResolver> sortPh = new ArrayList<>();
        for (Sort sort : Sort.values()) {
            // Each sort's label key is its lowercase enum name, e.g. "sort-names.rating", with
            // Format.pretty of the enum name as the default.
            String name = gui.getString("sort-names." + sort.name().toLowerCase(Locale.ROOT),
                    Format.pretty(sort.name()));
            // Each sort gets its own placeholder (visits, rating, newest) rendered in the active
            // or inactive style, so the button can list all three.
            sortPh.add(Text.phParsed(sort.name().toLowerCase(Locale.ROOT),
                    (sort == view.sort ? active : inactive).replace("%name%", name)));
        }
        button(menu, gui, "sort", sortPh.toArray(TagResolver[]::new), e -> {
            // A step of length - 1 moves backwards modulo the count: right-clicking on RATING
            // gives (1 + 2) % 3 = 0, which is VISITS.
            int step = e.getClick().isRightClick() ? Sort.values().length - 1 : 1;
            view.sort = Sort.values()[(view.sort.ordinal() + step) % Sort.values().length];
            view.page = 0;
            module.fx(player, "click");
            browse(player, false);
        });

        String query = view.search == null || view.search.isEmpty()
                ? gui.getString("search-none", "none") : view.search;
        button(menu, gui, "search", new TagResolver[]{Text.ph("query", query)}, e -> {
            // Right-click clears the query without a prompt; left-click asks for a new one in
            // chat.
            if (e.getClick().isRightClick()) {
                view.search = null;
                view.page = 0;
                module.fx(player, "click");
                browse(player, false);
                return;
            }
            // The input is stored as typed; cancelling the prompt just reopens the browser with
            // the old query.
            ChatInput.ask(player, module.raw("search-prompt"), input -> {
                view.search = input;
                view.page = 0;
                browse(player, false);
            }, () -> browse(player, false));
        });

        // Owned count and limit feed both the "mine" and "info" buttons.
        int owned = module.storage().ownedBy(player.getUniqueId()).size();
        int limit = module.limit(player);
        // Integer.MAX_VALUE from the module's limit is shown as the configured "unlimited" text
        // instead of the number.
        String limitText = limit == Integer.MAX_VALUE
                ? gui.getString("unlimited", "∞") : String.valueOf(limit);
        button(menu, gui, "mine", new TagResolver[]{
                Text.ph("count", owned), Text.ph("limit", limitText),
                Text.phParsed("state", gui.getString(view.mine ? "mine-on" : "mine-off", ""))}, e -> {
            view.mine = !view.mine;
            view.page = 0;
            module.fx(player, "click");
            browse(player, false);
        });

        // A non-positive create cost is shown with the "fee-free" message instead of a formatted
        // amount.
        double cost = module.settings().getDouble("create-cost", 0);
        button(menu, gui, "info", new TagResolver[]{
                Text.ph("total", module.storage().all().size()), Text.ph("count", owned),
                Text.ph("limit", limitText),
                Text.ph("cost", cost > 0 ? module.plugin().economy().format(cost) : module.raw("fee-free")),
                Text.ph("label", "pwarp")}, e -> {
            // Informational only.
        });

        button(menu, gui, "close", none, e -> {
            module.fx(player, "click");
            // Closing directly, without re-rendering, leaves the View as it was for the next
            // opening.
            player.closeInventory();
        });
    }

    /** Page the browser by delta and re-render. */
    private void turn(Player player, View view, int delta) {
        // No bounds check here; browse clamps the page after the change.
        view.page += delta;
        module.fx(player, "page");
        browse(player, false);
    }

    /**
     * The browser's current listing for a player: mine flag, category (null = all), locked
     * warps and the search query applied, sorted by the view's sort mode.
     */
    private List<PlayerWarp> filtered(Player player, View view, String category) {
        UUID uuid = player.getUniqueId();
        // Admins see locked warps even when show-locked is off.
        boolean admin = player.hasPermission("core.pwarps.admin");
        boolean showLocked = module.config().getBoolean("gui.browser.show-locked", true);
        // The query is normalised once here, and matches relies on it already being lowercase.
        String query = view.search == null ? null : view.search.toLowerCase(Locale.ROOT).trim();
        // Warps with no category are filtered as if they belonged to the default category.
        String fallback = module.defaultCategory();

        List<PlayerWarp> result = new ArrayList<>();
        for (PlayerWarp warp : module.storage().all()) {
            boolean own = warp.isOwner(uuid);
            // The "mine" filter runs first and applies even when a category is passed, including
            // for tab counts.
            if (view.mine && !own) continue;
            if (category != null && !category.equalsIgnoreCase(warp.category() == null ? fallback : warp.category())) continue;
            // Locked warps are hidden from others (except admins) unless show-locked is on.
            if (warp.locked() && !own && !admin && !showLocked) continue;
            // An empty query after trimming, e.g. "   ", applies no text filter.
            if (query != null && !query.isEmpty() && !matches(warp, query)) continue;
            result.add(warp);
        }
        // A null sort is treated as VISITS so the switch always yields a comparator.
        Comparator<PlayerWarp> order = switch (view.sort == null ? Sort.VISITS : view.sort) {
            // Most visited first; ties are broken by higher average rating.
            case VISITS -> Comparator
                    .<PlayerWarp>comparingInt(PlayerWarp::visits).reversed()
                    .thenComparing(Comparator.comparingDouble(PlayerWarp::averageRating).reversed());
            // Highest average first; ties go to the warp with more ratings.
            case RATING -> Comparator
                    .comparingDouble(PlayerWarp::averageRating).reversed()
                    .thenComparing(Comparator.comparingInt((PlayerWarp w) -> w.ratings().size()).reversed());
            // Newest first by creation time.
            case NEWEST -> Comparator.comparingLong(PlayerWarp::created).reversed();
        };
        // List.sort is stable, so warps that still tie keep the order storage returned them in.
        result.sort(order);
        return result;
    }

    /** Case-insensitive match against the warp's name, owner and description lines. */
    private static boolean matches(PlayerWarp warp, String query) {
        // Substring match, so "spa" finds a warp named "Spawn" as well as an owner or description
        // containing it.
        if (warp.name().toLowerCase(Locale.ROOT).contains(query)) return true;
        if (warp.ownerName().toLowerCase(Locale.ROOT).contains(query)) return true;
        for (String line : warp.description()) {
            if (line.toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    /**
     * Left-click teleports, right-click rates, and owners (or editors with shift) right-click
     * to edit.
     */
    private void click(Player player, PlayerWarp warp, ClickType click) {
        // The card may be stale; a deleted warp reports not-found and re-renders the browser
        // without it.
        if (!module.storage().exists(warp)) {
            module.fail(player, "not-found", Text.ph("warp", warp.name()));
            browse(player, false);
            return;
        }
        boolean own = warp.isOwner(player.getUniqueId());
        if (click.isRightClick()) {
            // Owners edit with any right-click; other players with edit rights need
            // shift-right-click, and a plain right-click from them opens the rating popup.
            if (own || (click.isShiftClick() && module.canEdit(player, warp))) {
                module.fx(player, "click");
                edit(player, warp);
                return;
            }
            rate(player, warp);
            return;
        }
        // Any non-right click, including middle and shift-left, closes the menu and teleports.
        player.closeInventory();
        module.teleport(player, warp, false);
    }

    /** Build a browser card: description expanded, owner/admin hints, own warps glowing. */
    ItemStack icon(Player player, PlayerWarp warp) {
        ConfigurationSection gui = gui("warp");
        // This list is mutable on purpose: expandDescription appends the per-line description
        // placeholders to it.
        List<TagResolver> placeholders = placeholders(warp);

        List<String> lore = expandDescription(gui.getStringList("lore"),
                warp.description(), gui.getString("no-description", ""), placeholders);

        boolean own = warp.isOwner(player.getUniqueId());
        // Owner lore wins over admin lore, so an admin viewing their own warp gets only the owner
        // hints.
        if (own) lore.addAll(gui.getStringList("owner-lore"));
        else if (player.hasPermission("core.pwarps.admin")) lore.addAll(gui.getStringList("admin-lore"));

        // The array is built after expansion so the added pw_desc_ placeholders are included.
        TagResolver[] ph = placeholders.toArray(TagResolver[]::new);
        // A warp without its own icon uses the module's default icon material.
        ItemBuilder builder = ItemBuilder.of(warp.icon() != null ? warp.icon() : module.defaultIcon())
                .name(gui.getString(warp.locked() ? "name-locked" : "name", "<white><warp>"), ph)
                .lore(lore, ph)
                .hideFlags();
        // Glow on own warps can be turned off with glow-own.
        if (own && gui.getBoolean("glow-own", true)) builder.glow();
        return builder.build();
    }

    /**
     * Expand the warp's description lines into per-line lore entries. Each description line is
     * registered as a per-line placeholder added to {@code placeholders} and substituted into
     * its own lore line.
     */
    private static List<String> expandDescription(List<String> template, List<String> description,
                                                  String emptyLine, List<TagResolver> placeholders) {
        List<String> lines = new ArrayList<>();
        // Tracks whether the description placeholders were already registered, so a template with
        // several description lines does not add duplicates.
        boolean added = false;
        for (String line : template) {
            if (!line.contains("<description>")) {
                lines.add(line);
                continue;
            }
            if (description.isEmpty()) {
                // With no description the line is replaced by the configured empty line, or
                // dropped when that is empty.
                if (emptyLine != null && !emptyLine.isEmpty()) lines.add(line.replace("<description>", emptyLine));
                continue;
            }
            for (int i = 0; i < description.size(); i++) {
                // One lore line per description line, e.g. template "<gray><description>" with two
                // lines yields "<gray><pw_desc_0>" and "<gray><pw_desc_1>".
                lines.add(line.replace("<description>", "<pw_desc_" + i + ">"));
                if (!added) placeholders.add(Text.ph("pw_desc_" + i, description.get(i)));
            }
            added = true;
        }
        return lines;
    }

    /** Placeholders describing a warp - shared by the browser card, the editor and rate popup. */
    List<TagResolver> placeholders(PlayerWarp warp) {
        ConfigurationSection gui = gui("warp");
        // The stored location string is split on ';', and coord reads indexes 1, 2 and 3 as x, y
        // and z; a null location gives "?" for all three.
        String[] coords = warp.rawLocation() == null ? new String[0] : warp.rawLocation().split(";");
        List<TagResolver> list = new ArrayList<>();
        list.add(Text.ph("warp", warp.name()));
        list.add(Text.ph("owner", warp.ownerName()));
        list.add(Text.phParsed("category", module.categoryName(warp.category())));
        list.add(Text.ph("visits", Format.number(warp.visits())));
        // Locale.US keeps a dot as the decimal separator regardless of server locale, e.g. 3.666
        // becomes "3.7".
        list.add(Text.ph("rating", String.format(Locale.US, "%.1f", warp.averageRating())));
        list.add(Text.phParsed("stars", stars(warp.averageRating())));
        list.add(Text.ph("ratings", warp.ratings().size()));
        list.add(Text.ph("fee", warp.fee() > 0
                ? module.plugin().economy().format(warp.fee()) : module.raw("fee-free")));
        list.add(Text.ph("world", warp.worldName()));
        list.add(Text.ph("x", coord(coords, 1)));
        list.add(Text.ph("y", coord(coords, 2)));
        list.add(Text.ph("z", coord(coords, 3)));
        // Age in seconds, clamped at zero so a creation time in the future never shows a negative
        // age.
        long age = Math.max(0L, System.currentTimeMillis() - warp.created()) / 1000L;
        list.add(Text.ph("age", Format.time(age)));
        list.add(Text.phParsed("status", gui.getString(warp.locked() ? "status-locked" : "status-open", "")));
        return list;
    }

    /** One coordinate component parsed for display, floored to a block coordinate. */
    private static String coord(String[] parts, int index) {
        // Too few parts gives "?" rather than an index error.
        if (parts.length <= index) return "?";
        try {
            // Floored rather than truncated, so -0.5 shows -1 and 12.9 shows 12.
            return String.valueOf((int) Math.floor(Double.parseDouble(parts[index])));
        } catch (NumberFormatException ex) {
            return "?";
        }
    }

    /** A 0-5 star rating rendered with the configured filled/empty star glyphs. */
    String stars(double rating) {
        ConfigurationSection gui = gui("stars");
        // The rating is clamped to 0..5 and rounded to whole stars, e.g. 3.5 gives 4 filled and 1
        // empty, 2.4 gives 2 and 3.
        int full = (int) Math.round(Math.max(0, Math.min(5, rating)));
        return gui.getString("filled", "<yellow>★").repeat(full)
                + gui.getString("empty", "<dark_gray>★").repeat(5 - full);
    }

    /** The owner/admin editor menu for a warp. */
    void edit(Player player, PlayerWarp warp) {
        // Also reached from saved and from prompt cancel callbacks, so it returns quietly if the
        // module or player is gone.
        if (!module.isEnabled() || !player.isOnline()) return;
        // Re-validate: the warp can be deleted or the caller's permission revoked
        // while a prior menu was open.
        if (!module.storage().exists(warp) || !module.canEdit(player, warp)) {
            module.fail(player, "not-found", Text.ph("warp", warp.name()));
            return;
        }
        ConfigurationSection gui = gui("editor");
        List<TagResolver> list = placeholders(warp);
        // The editor adds a state placeholder and the fee cap on top of the shared warp
        // placeholders.
        list.add(Text.phParsed("state", gui.getString(warp.locked() ? "state-locked" : "state-open", "")));
        // Same setting and default as the cap enforced in setFee, so the shown maximum matches the
        // check.
        double fee = module.settings().getDouble("max-visit-fee", 100000);
        list.add(Text.ph("max-fee", module.plugin().economy().format(fee)));
        TagResolver[] ph = list.toArray(TagResolver[]::new);
        // Editor rows are clamped to 1..6 with a default of 4.
        Holder menu = new Holder(Math.max(1, Math.min(6, gui.getInt("rows", 4))),
                gui.getString("title", "Edit <warp>"), ph);
        // Filler goes in first so the preview and buttons overwrite it.
        menu.fill(filler(gui));
        // The preview card has no click handler.
        menu.set(gui.getInt("preview-slot", 4), icon(player, warp));

        button(menu, gui, "icon", ph, e -> guard(player, warp, () -> {
            // Right-click clears the custom icon so the card falls back to the default icon.
            if (e.getClick().isRightClick()) warp.icon(null);
            else {
                ItemStack hand = player.getInventory().getItemInMainHand();
                // An empty hand is rejected without saving or reopening the editor.
                if (hand.getType().isAir()) { module.fail(player, "hold-item"); return; }
                warp.icon(hand.getType());
            }
            saved(player, warp, "icon-changed");
        }));
        button(menu, gui, "description", ph, e -> guard(player, warp, () -> {
            if (e.getClick().isRightClick()) {
                // Right-click clears the description immediately without a prompt.
                warp.description(List.of());
                saved(player, warp, "description-cleared");
                return;
            }
            // The callback runs later, after chat input, so it is wrapped in its own guard;
            // cancelling reopens the editor unchanged.
            ChatInput.ask(player, module.raw("description-prompt"), input -> guard(player, warp, () -> {
                warp.description(parseDescription(input));
                saved(player, warp, "description-changed");
            }), () -> edit(player, warp));
        }));
        button(menu, gui, "category", ph, e -> guard(player, warp, () -> {
            module.fx(player, "click");
            pickCategory(player, warp);
        }));
        button(menu, gui, "move", ph, e -> guard(player, warp, () -> move(player, warp)));
        button(menu, gui, "lock", ph, e -> guard(player, warp, () -> {
            // Toggles the lock and picks the message from the new state.
            warp.locked(!warp.locked());
            saved(player, warp, warp.locked() ? "locked-now" : "unlocked-now");
        }));
        // The prompt is opened under one guard and the rename runs under a second, since
        // permissions or the warp can change while the player types.
        button(menu, gui, "rename", ph, e -> guard(player, warp,
                () -> ChatInput.ask(player, module.raw("rename-prompt"),
                        input -> guard(player, warp, () -> rename(player, warp, input)),
                        () -> edit(player, warp))));
        button(menu, gui, "fee", ph, e -> guard(player, warp, () -> {
            // When visit fees are disabled in settings, both setting and clearing the fee are
            // refused.
            if (!module.settings().getBoolean("visit-fees", true)) {
                module.fail(player, "fees-disabled");
                return;
            }
            // Right-click sets the fee to zero at once, which shows as free.
            if (e.getClick().isRightClick()) {
                warp.fee(0);
                saved(player, warp, "fee-removed");
                return;
            }
            ChatInput.ask(player, module.raw("fee-prompt"),
                    input -> guard(player, warp, () -> setFee(player, warp, input)),
                    () -> edit(player, warp));
        }));
        // Passing true makes the confirm screen's cancel path return to this editor.
        button(menu, gui, "delete", ph, e -> guard(player, warp, () -> confirmDelete(player, warp, true)));
        // Back only re-renders the browser, so it needs no guard.
        button(menu, gui, "back", ph, e -> {
            module.fx(player, "click");
            browse(player, false);
        });

        menu.open(player);
        module.fx(player, "open");
    }

    /**
     * Guard for editor mutations, including those that run after an async chat prompt - the warp
     * can vanish or the caller's permission can change while the menu is closed and chat is open;
     * acting on the stale reference would re-save a deleted warp.
     */
    private void guard(Player player, PlayerWarp warp, Runnable action) {
        // Returns silently here, since there is no one to notify or nothing to act on.
        if (!module.isEnabled() || !player.isOnline()) return;
        if (!module.storage().exists(warp) || !module.canEdit(player, warp)) {
            module.fail(player, "not-found", Text.ph("warp", warp.name()));
            // The stale editor is closed so no further clicks can reach the old warp reference.
            player.closeInventory();
            return;
        }
        action.run();
    }

    /** Save an edit and confirm, then re-open the editor so changes are visible. */
    private void saved(Player player, PlayerWarp warp, String messageKey) {
        // Saves before messaging and reopening, so the re-rendered editor and any other viewer
        // reading storage see the change.
        module.storage().save(warp);
        module.msg(player, messageKey, Text.ph("warp", warp.name()),
                Text.ph("fee", module.plugin().economy().format(warp.fee())));
        module.fx(player, "saved");
        // Reopening rebuilds the editor, which re-runs the existence and permission checks.
        edit(player, warp);
    }

    /** Split chat input into capped description lines (configurable separator). */
    private List<String> parseDescription(String input) {
        // Pattern.quote makes the separator literal, so the default "|" splits on the bar rather
        // than acting as regex alternation.
        String separator = module.settings().getString("description.separator", "|");
        // Both limits are at least 1 even if configured as zero or negative.
        int maxLines = Math.max(1, module.settings().getInt("description.max-lines", 4));
        int maxLength = Math.max(1, module.settings().getInt("description.max-line-length", 40));
        List<String> lines = new ArrayList<>();
        for (String part : input.split(Pattern.quote(separator))) {
            String line = part.trim();
            // Blank segments are skipped and not counted, so "a||b" yields two lines.
            if (line.isEmpty()) continue;
            // Overlong lines are cut, e.g. with the default 40 a 55-character line keeps its first
            // 40 characters.
            lines.add(line.length() > maxLength ? line.substring(0, maxLength) : line);
            if (lines.size() >= maxLines) break;
        }
        return lines;
    }

    /** Move the warp to the player's current location (location checked, then charged). */
    private void move(Player player, PlayerWarp warp) {
        Location location = player.getLocation();
        // The location is checked before charging, so a rejected spot costs nothing.
        if (!module.checkLocation(player, location)) return;
        if (!charge(player, module.settings().getDouble("move-cost", 0))) return;
        warp.location(location);
        saved(player, warp, "moved");
    }

    /** Rename the warp to chat input (validated, charged). */
    private void rename(Player player, PlayerWarp warp, String input) {
        String name = input.trim();
        // validateName returns a message key for the failure, or null when the name is acceptable.
        String error = module.validateName(name, warp);
        if (error != null) {
            module.fail(player, error, Text.ph("warp", name));
            edit(player, warp);
            return;
        }
        // A failed charge reopens the editor with the name unchanged.
        if (!charge(player, module.settings().getDouble("rename-cost", 0))) {
            edit(player, warp);
            return;
        }
        // The old name is read before storage renames the warp, for the confirmation message.
        String old = warp.name();
        module.storage().rename(warp, name);
        module.msg(player, "renamed", Text.ph("old", old), Text.ph("warp", warp.name()));
        module.fx(player, "saved");
        edit(player, warp);
    }

    /** Parse chat input as the new fee and save it, or reject with an error. */
    private void setFee(Player player, PlayerWarp warp, String input) {
        // Any negative result is rejected as an invalid fee.
        double amount = Format.parseAmount(input);
        double max = module.settings().getDouble("max-visit-fee", 100000);
        if (amount < 0) {
            module.fail(player, "invalid-fee", Text.ph("input", input));
        } else if (amount > max) {
            module.fail(player, "fee-too-high", Text.ph("max", module.plugin().economy().format(max)));
        } else {
            // A valid zero amount clears the fee and reports it as removed rather than changed.
            warp.fee(Format.cents(amount));
            saved(player, warp, warp.fee() > 0 ? "fee-changed" : "fee-removed");
            return;
        }
        // Both rejection paths reach here and reopen the editor without saving.
        edit(player, warp);
    }

    /** Withdraw an action fee from the player unless they hold the cost-bypass permission. */
    private boolean charge(Player player, double cost) {
        // Zero or negative costs and the bypass permission skip the economy entirely.
        if (cost <= 0 || player.hasPermission("core.pwarps.bypass.cost")) return true;
        // A failed withdraw reports the cost and the player's current balance, and the caller
        // aborts the action.
        if (plugin().economy().withdraw(player.getUniqueId(), cost)) {
            module.msg(player, "charged", Text.ph("cost", plugin().economy().format(cost)));
            return true;
        }
        module.fail(player, "not-enough-money",
                Text.ph("cost", plugin().economy().format(cost)),
                Text.ph("balance", plugin().economy().format(plugin().economy().balance(player.getUniqueId()))));
        return false;
    }

    private NorsaRia plugin() {
        return module.plugin();
    }

    /** The category picker for a warp. */
    private void pickCategory(Player player, PlayerWarp warp) {
        ConfigurationSection gui = gui("category-picker");
        TagResolver[] ph = placeholders(warp).toArray(TagResolver[]::new);
        int rows = Math.max(1, Math.min(6, gui.getInt("rows", 3)));
        Holder menu = new Holder(rows, gui.getString("title", "Category"), ph);
        menu.fill(filler(gui));
        List<Integer> slots = gui.getIntegerList("slots");
        // Without configured slots, up to five categories go in the middle of the third row.
        if (slots.isEmpty()) slots = List.of(11, 12, 13, 14, 15);
        List<String> selected = gui.getStringList("selected-lore");
        List<String> lore = gui.getStringList("lore");
        // An uncategorised warp shows the default category as active.
        String current = warp.category() == null ? module.defaultCategory() : warp.category();
        int index = 0;
        // The slot index advances only when a category is placed, and listing stops once every
        // slot is used.
        for (String key : module.categories()) {
            if (index >= slots.size()) break;
            ConfigurationSection section = module.config().getConfigurationSection("categories." + key);
            // Categories without a config section are skipped and do not use up a slot.
            if (section == null) continue;
            boolean active = key.equalsIgnoreCase(current);
            ItemBuilder builder = ItemBuilder.fromConfig(section)
                    .addLore(active ? selected : lore).hideFlags();
            if (active) builder.glow();
            // Each tab captures its own key; the change runs under guard and saved reopens the
            // editor.
            menu.set(slots.get(index++), builder.build(), e -> guard(player, warp, () -> {
                warp.category(key);
                saved(player, warp, "category-changed");
            }));
        }
        button(menu, gui, "back", ph, e -> {
            module.fx(player, "click");
            edit(player, warp);
        });
        menu.open(player);
    }

    /** The 1-5 star rating popup for a warp. */
    void rate(Player player, PlayerWarp warp) {
        // Rating can be switched off in config, and owners can never rate their own warp.
        if (!module.config().getBoolean("ratings.enabled", true)) {
            module.fail(player, "ratings-disabled");
            return;
        }
        if (warp.isOwner(player.getUniqueId())) {
            module.fail(player, "rate-own");
            return;
        }
        ConfigurationSection gui = gui("rate");
        TagResolver[] ph = placeholders(warp).toArray(TagResolver[]::new);
        Holder menu = new Holder(Math.max(1, Math.min(6, gui.getInt("rows", 3))),
                gui.getString("title", "Rate <warp>"), ph);
        menu.fill(filler(gui));
        menu.set(gui.getInt("preview-slot", 4), icon(player, warp));
        List<Integer> slots = gui.getIntegerList("star-slots");
        // Fewer than five configured star slots falls back to a fixed row of five, since every
        // star needs a slot.
        if (slots.size() < 5) slots = List.of(11, 12, 13, 14, 15);
        // Null when this player has not rated the warp yet, so no star is marked as current.
        Integer current = warp.ratings().get(player.getUniqueId());
        for (int n = 1; n <= 5; n++) {
            final int stars = n;
            ItemBuilder builder = ItemBuilder.fromConfig(gui.getConfigurationSection("star"),
                    Text.ph("n", n), Text.phParsed("stars", stars(n)))
                    .amount(n);
            // The player's existing rating glows and gets the current-rating lore.
            if (current != null && current == n) builder.glow().addLore(gui.getStringList("current-lore"));
            menu.set(slots.get(n - 1), builder.build(), e -> {
                // Only existence is re-checked here; edit permission does not matter for rating.
                if (!module.storage().exists(warp)) {
                    module.fail(player, "not-found", Text.ph("warp", warp.name()));
                    player.closeInventory();
                    return;
                }
                // When the module refuses the rating, the popup stays open as it is.
                if (!module.rate(player, warp, stars)) return;
                // After rating, either return to the browser or reopen the popup to show the new
                // current star.
                if (gui.getBoolean("back-after-rating", true)) browse(player, false);
                else rate(player, warp);
            });
        }
        button(menu, gui, "back", ph, e -> {
            module.fx(player, "click");
            browse(player, false);
        });
        menu.open(player);
        module.fx(player, "open");
    }

    /** Confirm before deleting a warp; deletion re-checks that the warp exists and is editable. */
    void confirmDelete(Player player, PlayerWarp warp, boolean fromEditor) {
        TagResolver[] ph = placeholders(warp).toArray(TagResolver[]::new);
        // The confirm callback runs later, so the warp's existence and edit rights are checked
        // again at that moment.
        Market.confirm(module, player, "gui.confirm-delete", icon(player, warp),
                () -> {
                    if (!module.storage().exists(warp) || !module.canEdit(player, warp)) return;
                    // The third argument is true whenever the deleting player is not the warp's
                    // owner.
                    module.delete(player, warp, !warp.isOwner(player.getUniqueId()));
                }, fromEditor ? () -> edit(player, warp) : null, ph);
    }
}
