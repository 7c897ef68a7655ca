// Stand-in for Paper's org.bukkit.inventory.InventoryHolder: only the members NorsaRia calls.
package org.bukkit.inventory;

/** What owns an inventory: a menu, a block, an entity. */
public interface InventoryHolder {

    Inventory getInventory();
}
