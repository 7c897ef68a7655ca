// Stand-in for Paper's org.bukkit.event.entity.EntitySpawnEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntitySpawnEvent extends org.bukkit.event.Event {
}
