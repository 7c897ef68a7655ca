// Stand-in for Paper's io.papermc.paper.event.entity.EntityKnockbackEvent: only the members NorsaRia calls.
package io.papermc.paper.event.entity;

public class EntityKnockbackEvent extends org.bukkit.event.Event {
}
