// Stand-in for Paper's org.bukkit.entity.Tameable: only the members NorsaRia calls.
package org.bukkit.entity;

/** An animal a player can tame. */
public interface Tameable extends Animals {

    boolean isTamed();
}
