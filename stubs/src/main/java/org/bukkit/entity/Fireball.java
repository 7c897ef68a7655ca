// Stand-in for Paper's org.bukkit.entity.Fireball: only the members NorsaRia calls.
package org.bukkit.entity;

/** A fireball. */
public interface Fireball extends Projectile {

    void setYield(float yield);

    void setIsIncendiary(boolean incendiary);
}
