// Stand-in for Paper's com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent: only the members NorsaRia calls.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

/** An entity has left its world: removed, or its corpse cleared after death. */
public class EntityRemoveFromWorldEvent extends EntityEvent {

    public EntityRemoveFromWorldEvent(Entity entity) {
        super(entity);
    }
}
