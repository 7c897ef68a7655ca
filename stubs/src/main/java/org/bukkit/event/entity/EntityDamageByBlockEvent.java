// Stand-in for Paper's org.bukkit.event.entity.EntityDamageByBlockEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityDamageByBlockEvent extends org.bukkit.event.Event {
}
