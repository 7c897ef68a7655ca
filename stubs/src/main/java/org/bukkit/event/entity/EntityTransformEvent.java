// Stand-in for Paper's org.bukkit.event.entity.EntityTransformEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityTransformEvent extends org.bukkit.event.Event {
}
