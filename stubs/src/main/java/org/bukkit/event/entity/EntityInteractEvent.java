// Stand-in for Paper's org.bukkit.event.entity.EntityInteractEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityInteractEvent extends org.bukkit.event.Event {
}
