// Stand-in for Paper's org.bukkit.event.entity.FoodLevelChangeEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

/** A player's food level is about to change to {@code getFoodLevel()}. */
public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {

    private final int foodLevel;
    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity what, int foodLevel) {
        super(what);
        this.foodLevel = foodLevel;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public HumanEntity getEntity() {
        return (HumanEntity) super.getEntity();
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
