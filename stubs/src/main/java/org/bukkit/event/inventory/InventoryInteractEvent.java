// Stand-in for Paper's org.bukkit.event.inventory.InventoryInteractEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player changes something in an open view; cancelling denies the change. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private final HumanEntity who;
    private Event.Result result = Event.Result.ALLOW;

    protected InventoryInteractEvent(InventoryView view, Inventory inventory, HumanEntity who) {
        super(view, inventory);
        this.who = who;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Event.Result getResult() {
        return result;
    }

    public void setResult(Event.Result result) {
        this.result = result;
    }

    @Override
    public boolean isCancelled() {
        return result == Event.Result.DENY;
    }

    @Override
    public void setCancelled(boolean cancel) {
        result = cancel ? Event.Result.DENY : Event.Result.ALLOW;
    }
}
