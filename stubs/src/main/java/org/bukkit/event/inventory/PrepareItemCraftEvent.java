// Stand-in for Paper's org.bukkit.event.inventory.PrepareItemCraftEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;

/** A crafting grid changed; the result may be set. */
public class PrepareItemCraftEvent extends InventoryEvent {

    public PrepareItemCraftEvent(CraftingInventory what) {
        super(what);
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) super.getInventory();
    }
}
