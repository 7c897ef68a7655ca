// Stand-in for Paper's org.bukkit.event.entity.ItemSpawnEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

/** A dropped item appears. */
public class ItemSpawnEvent extends EntitySpawnEvent {

    public ItemSpawnEvent(Item spawnee) {
        super(spawnee);
    }

    @Override
    public Item getEntity() {
        return (Item) super.getEntity();
    }
}
