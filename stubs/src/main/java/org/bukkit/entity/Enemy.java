// Stand-in for Paper's org.bukkit.entity.Enemy: only the members NorsaRia calls.
package org.bukkit.entity;

/** A hostile creature. */
public interface Enemy extends LivingEntity {
}
