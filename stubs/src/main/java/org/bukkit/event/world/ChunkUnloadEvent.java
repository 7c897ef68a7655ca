// Stand-in for Paper's org.bukkit.event.world.ChunkUnloadEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

public class ChunkUnloadEvent extends org.bukkit.event.Event {
}
