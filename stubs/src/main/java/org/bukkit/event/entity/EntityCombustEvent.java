// Stand-in for Paper's org.bukkit.event.entity.EntityCombustEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity catches fire. */
public class EntityCombustEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    public EntityCombustEvent(Entity combustee) {
        super(combustee);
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
