// Stand-in for Paper's org.bukkit.event.entity.EntityDamageEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityDamageEvent extends org.bukkit.event.Event {
}
