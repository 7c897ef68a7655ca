// Stand-in for Paper's org.bukkit.entity.Slime: only the members NorsaRia calls.
package org.bukkit.entity;

/** A slime. */
public interface Slime extends Mob, Enemy {

    int getSize();

    void setSize(int size);
}
