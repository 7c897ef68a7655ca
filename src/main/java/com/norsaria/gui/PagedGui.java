package com.norsaria.gui;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A paginated six-row GUI: content ringed by the border pane, with previous,
 * close and next buttons along the bottom row. Use the builder methods below
 * and call {@link #open()} last.
 *
 * T is the entry type; the page renderers only deal with T.
 */
public class PagedGui<T> {

    /** Content slots, row by row (7 per row, padded by the border columns). */
    public static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16,
                                       19, 20, 21, 22, 23, 24, 25,
                                       28, 29, 30, 31, 32, 33, 34,
                                       37, 38, 39, 40, 41, 42, 43};
    /**
     * The bottom row of a 6-row chest is slots 45-53, so these three sit in the middle of it.
     */
    public static final int PREVIOUS = 48;
    public static final int CLOSE = 49;
    public static final int NEXT = 50;

    private final Player player;
    private final String title;
    private final List<T> entries;
    private final Function<T, ItemStack> icon;
    private final BiConsumer<T, org.bukkit.event.inventory.InventoryClickEvent> onClick;
    private ItemStack borderItem = ItemBuilder.pane(org.bukkit.Material.BLACK_STAINED_GLASS_PANE);
    private java.util.function.Consumer<Gui> decorator;
    /**
     * Zero-based. open() clamps it into range before each render.
     */
    private int page;

    /**
     * @param title MiniMessage title; "(page/total)" is appended to it.
     */
    public PagedGui(Player player, String title, List<T> entries,
                    Function<T, ItemStack> icon,
                    BiConsumer<T, org.bukkit.event.inventory.InventoryClickEvent> onClick) {
        this.player = player;
        this.title = title;
        this.entries = entries;
        this.icon = icon;
        this.onClick = onClick;
    }

    public PagedGui<T> border(ItemStack item) {
        this.borderItem = item;
        return this;
    }

    public PagedGui<T> page(int page) {
        this.page = page;
        return this;
    }

    public int pages() {
        // Ceiling division with a minimum of 1 page. With 28 slots, 0 or 28 entries give 1 page
        // and 29 entries give 2.
        return Math.max(1, (entries.size() + SLOTS.length - 1) / SLOTS.length);
    }

    /** Renders and opens the current page. */
    public void open() {
        // A page that no longer exists, for example after entries shrank, falls back to the last
        // valid page.
        page = Math.max(0, Math.min(page, pages() - 1));
        Gui g = new Gui(6, title + " <dark_gray>(" + (page + 1) + "/" + pages() + ")");
        // The whole chest is filled first, then the content slots are emptied, so only the ring
        // and bottom row keep the pane.
        g.fill(borderItem);
        for (int s : SLOTS) {
            g.clear(s);
        }
        // Page index 2 starts at entry 56.
        int start = page * SLOTS.length;
        for (int i = 0; i < SLOTS.length && start + i < entries.size(); i++) {
            T entry = entries.get(start + i);
            // Each lambda captures its own entry, so a click always acts on the entry shown in
            // that slot.
            g.set(SLOTS[i], icon.apply(entry), e -> onClick.accept(entry, e));
        }
        if (entries.isEmpty()) {
            // Slot 22 is the centre of the content area (row 2, column 4).
            g.set(22, ItemBuilder.of(org.bukkit.Material.BARRIER)
                    .name("<red>Nothing here yet").build());
        }
        if (page > 0) {
            g.set(PREVIOUS, ItemBuilder.of(org.bukkit.Material.ARROW)
                    .name("<yellow>\u00ab Previous page").build(), e -> {
                page--;
                com.norsaria.util.Fx.sound(player, "item.book.page_turn", 1f, 1f);
                // Every page turn builds a new Gui and opens it in place of the current one.
                open();
            });
        }
        if (page < pages() - 1) {
            g.set(NEXT, ItemBuilder.of(org.bukkit.Material.ARROW)
                    .name("<yellow>Next page \u00bb").build(), e -> {
                page++;
                com.norsaria.util.Fx.sound(player, "item.book.page_turn", 1f, 1f);
                open();
            });
        }
        g.set(CLOSE, ItemBuilder.of(org.bukkit.Material.BARRIER)
                .name("<red><b>Close</b>").build(), e -> player.closeInventory());
        // after the built-ins, so the decorator can replace them
        if (decorator != null) {
            decorator.accept(g);
        }
        g.open(player);
    }

    public Player player() {
        return player;
    }

    /**
     * Lets the caller customise each rendered page (e.g. the bottom nav row)
     * without rebuilding the nav logic.
     */
    public PagedGui<T> decorate(java.util.function.Consumer<Gui> decorator) {
        this.decorator = decorator;
        return this;
    }
}
