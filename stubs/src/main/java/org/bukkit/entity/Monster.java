// Stand-in for Paper's org.bukkit.entity.Monster: only the members NorsaRia calls.
package org.bukkit.entity;

/** A hostile mob (zombies, skeletons...). */
public interface Monster extends Mob, Enemy {
}
