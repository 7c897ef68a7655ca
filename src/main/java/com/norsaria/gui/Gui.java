package com.norsaria.gui;

import com.norsaria.text.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Builds and tracks one chest GUI. The Gui is the inventory's holder, so a
 * click listener can route events back to the Gui that owns the inventory.
 */
public class Gui implements InventoryHolder {

    /**
     * Created once in the constructor; this Gui is passed as the holder, so a listener can find
     * the owning Gui from the inventory.
     */
    private final Inventory inventory;
    /**
     * Click actions keyed by slot index. A slot with no entry has no action, and handleClick does
     * not cancel clicks on it.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    private Consumer<Player> closeHandler;
    private Consumer<InventoryClickEvent> bottomHandler;
    private boolean editable;

    /** @param title MiniMessage title. @param rows 1-6 chest rows. @param placeholders title placeholders. */
    public Gui(int rows, String title, TagResolver... placeholders) {
        this(rows, Text.parse(title, placeholders));
    }

    /** @param title an already-built Adventure title. @param rows 1-6 chest rows. */
    public Gui(int rows, Component title) {
        // Clamped to 1-6 rows: 0 becomes 1 row (9 slots), and 8 becomes 6 rows (54 slots).
        rows = Math.max(1, Math.min(6, rows));
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public int size() {
        return inventory.getSize();
    }

    public Gui set(int slot, ItemStack item) {
        // Out-of-range slots are ignored and still return this, so a chain of calls keeps going.
        if (slot < 0 || slot >= inventory.getSize()) {
            return this;
        }
        inventory.setItem(slot, safe(item));
        // Drops any earlier action on this slot, so the old click action never fires for the new
        // item.
        handlers.remove(slot);
        return this;
    }

    public Gui set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        if (slot < 0 || slot >= inventory.getSize()) {
            return this;
        }
        inventory.setItem(slot, safe(item));
        handlers.put(slot, onClick);
        return this;
    }

    /**
     * Clamps an item's stack size to its max stack size, returning a copy
     * when it has to change it.
     */
    private static ItemStack safe(ItemStack item) {
        // Null passes through and empties the slot. The caller's stack is never changed; for
        // example, 64 of an item with a max of 16 becomes a copy holding 16.
        if (item == null || item.getAmount() <= item.getMaxStackSize()) {
            return item;
        }
        ItemStack copy = item.clone();
        // Keeps the amount at 1 or more even if the max stack size is 0 or less.
        copy.setAmount(Math.max(1, item.getMaxStackSize()));
        return copy;
    }

    public Gui clear(int slot) {
        inventory.setItem(slot, null);
        handlers.remove(slot);
        return this;
    }

    public Gui clearAll() {
        inventory.clear();
        handlers.clear();
        return this;
    }

    /** Fills every slot with {@code item}. */
    public Gui fill(ItemStack item) {
        for (int i = 0; i < inventory.getSize(); i++) {
            set(i, item);
        }
        return this;
    }

    /** Fills only the border (top, bottom and side columns). */
    public Gui border(ItemStack item) {
        // A 54-slot chest has 6 rows, so the border is slots 0-8, 45-53, and columns 0 and 8 in
        // between.
        int rows = inventory.getSize() / 9;
        for (int i = 0; i < inventory.getSize(); i++) {
            int row = i / 9;
            int col = i % 9;
            if (row == 0 || row == rows - 1 || col == 0 || col == 8) {
                set(i, item);
            }
        }
        return this;
    }

    /** Fills every empty slot with {@code item}. */
    public Gui fillEmpty(ItemStack item) {
        for (int i = 0; i < inventory.getSize(); i++) {
            // Only null counts as empty, so items placed earlier and their actions stay as they
            // are.
            if (inventory.getItem(i) == null) {
                set(i, item);
            }
        }
        return this;
    }

    public Gui onClose(Consumer<Player> handler) {
        this.closeHandler = handler;
        return this;
    }

    /** Called for clicks in the player's own inventory while this GUI is open. */
    public Gui onBottomClick(Consumer<InventoryClickEvent> handler) {
        this.bottomHandler = handler;
        return this;
    }

    /** Marks whether items may be placed in and taken from the top inventory. */
    public Gui editable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public boolean isEditable() {
        return editable;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    /** Routes a click to the slot's handler or the bottom-inventory handler. */
    void handleClick(InventoryClickEvent event) {
        // Compared by identity to this GUI's own inventory, so any other inventory counts as the
        // bottom one.
        boolean top = event.getClickedInventory() == inventory;
        if (top) {
            Consumer<InventoryClickEvent> handler = handlers.get(event.getSlot());
            if (handler != null) {
                // a slot with an action never moves its item
                event.setCancelled(true);
                // double-clicks are blocked without running the action
                if (event.getClick() == ClickType.DOUBLE_CLICK) {
                    return;
                }
                handler.accept(event);
            }
        } else if (bottomHandler != null && event.getClickedInventory() != null) {
            bottomHandler.accept(event);
        }
    }

    /** Called on inventory close. */
    void handleClose(Player player) {
        if (closeHandler != null) {
            closeHandler.accept(player);
        }
    }
}
