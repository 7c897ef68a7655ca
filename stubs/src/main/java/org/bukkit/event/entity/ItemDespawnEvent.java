// Stand-in for Paper's org.bukkit.event.entity.ItemDespawnEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

/** A dropped item is about to vanish with age. */
public class ItemDespawnEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    public ItemDespawnEvent(Item despawnee) {
        super(despawnee);
    }

    @Override
    public Item getEntity() {
        return (Item) super.getEntity();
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
