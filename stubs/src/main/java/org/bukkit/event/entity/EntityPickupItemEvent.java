// Stand-in for Paper's org.bukkit.event.entity.EntityPickupItemEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityPickupItemEvent extends org.bukkit.event.Event {
}
