// Stand-in for Paper's org.bukkit.event.entity.ItemSpawnEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class ItemSpawnEvent extends org.bukkit.event.Event {
}
