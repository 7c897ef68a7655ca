// Stand-in for Paper's org.bukkit.block.CreatureSpawner: only the members NorsaRia calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

/** A mob spawner's block state. */
public interface CreatureSpawner extends TileState {

    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);

    void setDelay(int delay);

    int getMinSpawnDelay();

    void setMinSpawnDelay(int delay);

    int getMaxSpawnDelay();

    void setMaxSpawnDelay(int delay);

    void setMaxNearbyEntities(int max);

    void setRequiredPlayerRange(int range);
}
