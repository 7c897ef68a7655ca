// Stand-in for Paper's org.bukkit.event.entity.EntityPotionEffectEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class EntityPotionEffectEvent extends org.bukkit.event.Event {
}
