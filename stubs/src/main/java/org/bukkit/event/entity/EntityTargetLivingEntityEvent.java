// Stand-in for Paper's org.bukkit.event.entity.EntityTargetLivingEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityTargetLivingEntityEvent extends org.bukkit.event.Event {
}
