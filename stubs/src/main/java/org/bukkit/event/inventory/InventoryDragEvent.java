// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A player drags items over raw slots of an open view. */
public class InventoryDragEvent extends InventoryInteractEvent {

    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(Inventory inventory, HumanEntity who, Map<Integer, ItemStack> newItems) {
        super(inventory, who);
        this.newItems = newItems;
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }
}
