// Stand-in for Paper's org.bukkit.entity.WaterMob: only the members NorsaRia calls.
package org.bukkit.entity;

/** A water mob. */
public interface WaterMob extends Mob {
}
