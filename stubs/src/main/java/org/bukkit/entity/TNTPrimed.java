// Stand-in for Paper's org.bukkit.entity.TNTPrimed: only the members NorsaRia calls.
package org.bukkit.entity;

/** Primed TNT. */
public interface TNTPrimed extends Entity {

    Entity getSource();

    void setSource(Entity source);

    void setFuseTicks(int ticks);

    void setYield(float yield);
}
