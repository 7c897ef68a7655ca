// Stand-in for Paper's org.bukkit.event.entity.EntityChangeBlockEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityChangeBlockEvent extends org.bukkit.event.Event {
}
