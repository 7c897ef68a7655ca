// Stand-in for Paper's org.bukkit.event.inventory.InventoryOpenEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player is about to open a view. */
public class InventoryOpenEvent extends InventoryEvent implements Cancellable {

    private final HumanEntity player;
    private boolean cancelled;

    public InventoryOpenEvent(InventoryView view, Inventory inventory, HumanEntity player) {
        super(view, inventory);
        this.player = player;
    }

    public HumanEntity getPlayer() {
        return player;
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
