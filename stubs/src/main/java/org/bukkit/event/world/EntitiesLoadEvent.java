// Stand-in for Paper's org.bukkit.event.world.EntitiesLoadEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

/** The entities of a chunk have been loaded. */
public class EntitiesLoadEvent extends ChunkEvent {

    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk);
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
