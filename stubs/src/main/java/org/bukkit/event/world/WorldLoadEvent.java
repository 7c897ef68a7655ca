// Stand-in for Paper's org.bukkit.event.world.WorldLoadEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

public class WorldLoadEvent extends org.bukkit.event.Event {
}
