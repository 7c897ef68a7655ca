// Stand-in for Paper's org.bukkit.event.entity.EntityTransformEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity turns into others (a slime splits, a villager is zombified...). */
public class EntityTransformEvent extends EntityEvent implements Cancellable {

    private final List<Entity> convertedList;
    private final TransformReason transformReason;
    private boolean cancelled;

    public EntityTransformEvent(Entity original, List<Entity> convertedList, TransformReason transformReason) {
        super(original);
        this.convertedList = convertedList;
        this.transformReason = transformReason;
    }

    public List<Entity> getTransformedEntities() {
        return convertedList;
    }

    public TransformReason getTransformReason() {
        return transformReason;
    }

    public enum TransformReason {
        CURED, FROZEN, INFECTION, DROWNED, SHEARED, LIGHTNING,
        METAMORPHOSIS, PIGLIN_ZOMBIFIED, SPLIT, UNKNOWN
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
