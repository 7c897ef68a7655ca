// Stand-in for Paper's org.bukkit.event.world.StructureGrowEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

public class StructureGrowEvent extends org.bukkit.event.Event {
}
