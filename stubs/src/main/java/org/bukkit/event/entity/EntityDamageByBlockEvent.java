// Stand-in for Paper's org.bukkit.event.entity.EntityDamageByBlockEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity is damaged by a block. */
public class EntityDamageByBlockEvent extends EntityDamageEvent {

    public EntityDamageByBlockEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
    }
}
