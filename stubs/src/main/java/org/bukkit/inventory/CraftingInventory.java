// Stand-in for Paper's org.bukkit.inventory.CraftingInventory: only the members NorsaRia calls.
package org.bukkit.inventory;

/** A crafting grid with its result slot. */
public interface CraftingInventory extends Inventory {

    ItemStack[] getMatrix();

    void setResult(ItemStack result);
}
