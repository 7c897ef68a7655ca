// Stand-in for Paper's org.bukkit.entity.AbstractArrow: only the members NorsaRia calls.
package org.bukkit.entity;

/** An arrow or trident. */
public interface AbstractArrow extends Projectile {
}
