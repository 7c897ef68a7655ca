// Stand-in for Paper's org.bukkit.event.world.EntitiesLoadEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

public class EntitiesLoadEvent extends org.bukkit.event.Event {
}
