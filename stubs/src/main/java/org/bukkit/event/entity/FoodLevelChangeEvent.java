// Stand-in for Paper's org.bukkit.event.entity.FoodLevelChangeEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** A player's food level is about to change to {@code getFoodLevel()}. */
public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {

    private int foodLevel;
    private final ItemStack item;
    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity what, int foodLevel, ItemStack item) {
        super(what);
        this.foodLevel = foodLevel;
        this.item = item;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public ItemStack getItem() {
        return item;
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
