// Stand-in for Paper's org.bukkit.event.entity.CreatureSpawnEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class CreatureSpawnEvent extends org.bukkit.event.Event {
}
