// Stand-in for Paper's org.bukkit.event.entity.EntityDeathEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityDeathEvent extends org.bukkit.event.Event {
}
