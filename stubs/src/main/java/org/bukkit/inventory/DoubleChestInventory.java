// Stand-in for Paper's org.bukkit.inventory.DoubleChestInventory: only the members NorsaRia calls.
package org.bukkit.inventory;

/** Two chests' inventories seen as one (the left one's slots first). */
public interface DoubleChestInventory extends Inventory {

    Inventory getLeftSide();

    Inventory getRightSide();
}
