// Stand-in for Paper's org.bukkit.event.inventory.InventoryEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event about an open inventory view; {@code getInventory()} is its top inventory. */
public class InventoryEvent extends Event {

    private final InventoryView view;
    private final Inventory inventory;

    public InventoryEvent(InventoryView view, Inventory inventory) {
        this.view = view;
        this.inventory = inventory;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
