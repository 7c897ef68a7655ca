// Stand-in for Paper's org.bukkit.event.inventory.InventoryEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** An event about an open inventory view; {@code getInventory()} is its top inventory. */
public class InventoryEvent extends Event {

    private final Inventory inventory;

    public InventoryEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
