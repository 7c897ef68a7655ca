// Stand-in for Paper's org.bukkit.event.entity.ItemMergeEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

/** A dropped item is about to merge into {@code getTarget()}. */
public class ItemMergeEvent extends EntityEvent implements Cancellable {

    private final Item target;
    private boolean cancelled;

    public ItemMergeEvent(Item item, Item target) {
        super(item);
        this.target = target;
    }

    public Item getTarget() {
        return target;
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
