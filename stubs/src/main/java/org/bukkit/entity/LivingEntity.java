// Stand-in for Paper's org.bukkit.entity.LivingEntity: only the members NorsaRia calls.
package org.bukkit.entity;

public interface LivingEntity {
}
