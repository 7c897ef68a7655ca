// Stand-in for Paper's org.bukkit.entity.EnderDragon: only the members NorsaRia calls.
package org.bukkit.entity;

/** The ender dragon. */
public interface EnderDragon extends Mob, Enemy, Boss {
}
