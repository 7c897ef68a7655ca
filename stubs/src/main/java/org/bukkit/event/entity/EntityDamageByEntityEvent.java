// Stand-in for Paper's org.bukkit.event.entity.EntityDamageByEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityDamageByEntityEvent extends org.bukkit.event.Event {
}
