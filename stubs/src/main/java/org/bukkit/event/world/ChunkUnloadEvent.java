// Stand-in for Paper's org.bukkit.event.world.ChunkUnloadEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** A chunk is being unloaded. */
public class ChunkUnloadEvent extends ChunkEvent {

    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
    }
}
