// Stand-in for Paper's org.bukkit.event.entity.EntityPotionEffectEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;

/** A potion effect of an entity is added, changed or removed. */
public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {

    private final PotionEffect oldEffect;
    private final Cause cause;
    private final Action action;
    private boolean cancelled;

    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, Cause cause, Action action) {
        super(livingEntity);
        this.oldEffect = oldEffect;
        this.cause = cause;
        this.action = action;
    }

    public PotionEffect getOldEffect() {
        return oldEffect;
    }

    public Cause getCause() {
        return cause;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public enum Action {
        ADDED, CHANGED, CLEARED, REMOVED
    }

    public enum Cause {
        AREA_EFFECT_CLOUD, ARROW, ATTACK, AXOLOTL, BEACON, COMMAND,
        CONDUIT, CONVERSION, DEATH, DOLPHIN, EXPIRATION, FOOD,
        ILLUSION, MILK, PLUGIN, POTION_DRINK, POTION_SPLASH, SPIDER_SPAWN,
        TOTEM, TURTLE_HELMET, UNKNOWN, VILLAGER_TRADE, WARDEN, WITHER_ROSE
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
