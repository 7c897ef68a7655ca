// Stand-in for Paper's org.bukkit.event.entity.EntityCombustEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityCombustEvent extends org.bukkit.event.Event {
}
