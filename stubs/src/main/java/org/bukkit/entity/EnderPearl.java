// Stand-in for Paper's org.bukkit.entity.EnderPearl: only the members NorsaRia calls.
package org.bukkit.entity;

/** A thrown ender pearl. */
public interface EnderPearl extends Projectile {
}
