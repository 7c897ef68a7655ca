// Stand-in for Paper's org.bukkit.event.world.WorldLoadEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

import org.bukkit.World;

/** A world has been loaded. */
public class WorldLoadEvent extends WorldEvent {

    public WorldLoadEvent(World world) {
        super(world);
    }
}
