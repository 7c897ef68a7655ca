// Stand-in for Paper's org.bukkit.event.world.ChunkLoadEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** A chunk has been loaded. */
public class ChunkLoadEvent extends ChunkEvent {

    public ChunkLoadEvent(Chunk chunk) {
        super(chunk);
    }
}
