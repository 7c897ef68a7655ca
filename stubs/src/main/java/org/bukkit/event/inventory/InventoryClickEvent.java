// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of an open view; {@code getClickedInventory()} is null outside. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final Inventory clickedInventory;
    private final InventoryType.SlotType slotType;
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack currentItem;
    private final ItemStack cursor;

    public InventoryClickEvent(Inventory inventory, HumanEntity who, Inventory clickedInventory, InventoryType.SlotType slotType, int slot, ClickType click, InventoryAction action, ItemStack currentItem, ItemStack cursor) {
        super(inventory, who);
        this.clickedInventory = clickedInventory;
        this.slotType = slotType;
        this.slot = slot;
        this.click = click;
        this.action = action;
        this.currentItem = currentItem;
        this.cursor = cursor;
    }

    /**
     * Gives back whatever the constructor got, with no check, unlike Bukkit, which works it out
     * from the view and raw slot.
     */
    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getSlot() {
        return slot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    /**
     * Unlike Bukkit, gives no null for an OUTSIDE slot.
     */
    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }
}
