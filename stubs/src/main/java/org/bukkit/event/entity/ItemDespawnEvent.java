// Stand-in for Paper's org.bukkit.event.entity.ItemDespawnEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class ItemDespawnEvent extends org.bukkit.event.Event {
}
