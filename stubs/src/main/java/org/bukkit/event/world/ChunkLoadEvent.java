// Stand-in for Paper's org.bukkit.event.world.ChunkLoadEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

public class ChunkLoadEvent extends org.bukkit.event.Event {
}
