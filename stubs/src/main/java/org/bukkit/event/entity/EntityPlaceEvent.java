// Stand-in for Paper's org.bukkit.event.entity.EntityPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityPlaceEvent extends org.bukkit.event.Event {
}
