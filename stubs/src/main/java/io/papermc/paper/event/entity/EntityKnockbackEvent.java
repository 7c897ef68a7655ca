// Stand-in for Paper's io.papermc.paper.event.entity.EntityKnockbackEvent: only the members NorsaRia calls.
package io.papermc.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityEvent;

/** An entity is about to be knocked back. */
public class EntityKnockbackEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    public EntityKnockbackEvent(Entity entity) {
        super(entity);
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
