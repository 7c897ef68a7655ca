// Stand-in for Paper's org.bukkit.event.inventory.InventoryMoveItemEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** A hopper or dropper moves an item between inventories. */
public class InventoryMoveItemEvent extends Event implements Cancellable {

    private final Inventory source;
    private final Inventory destination;
    private final boolean didSourceInitiate;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory source, Inventory destination, boolean didSourceInitiate) {
        this.source = source;
        this.destination = destination;
        this.didSourceInitiate = didSourceInitiate;
    }

    public Inventory getSource() {
        return source;
    }

    public Inventory getDestination() {
        return destination;
    }

    /** The inventory that pulled or pushed the item. */
    public Inventory getInitiator() {
        return didSourceInitiate ? source : destination;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
