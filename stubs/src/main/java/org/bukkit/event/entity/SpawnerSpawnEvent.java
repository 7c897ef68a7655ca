// Stand-in for Paper's org.bukkit.event.entity.SpawnerSpawnEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class SpawnerSpawnEvent extends org.bukkit.event.Event {
}
