// Stand-in for Paper's org.bukkit.event.entity.ExplosionPrimeEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to explode. */
public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {

    private boolean cancelled;

    public ExplosionPrimeEvent(Entity what) {
        super(what);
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
