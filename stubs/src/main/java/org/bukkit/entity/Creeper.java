// Stand-in for Paper's org.bukkit.entity.Creeper: only the members NorsaRia calls.
package org.bukkit.entity;

/** A creeper. */
public interface Creeper extends Monster {

    void setPowered(boolean powered);

    void setExplosionRadius(int radius);
}
