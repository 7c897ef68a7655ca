// Stand-in for Paper's org.bukkit.entity.Raider: only the members NorsaRia calls.
package org.bukkit.entity;

/** A raider. */
public interface Raider extends Monster {

    boolean isPatrolLeader();
}
