// Stand-in for Paper's org.bukkit.entity.Animals: only the members NorsaRia calls.
package org.bukkit.entity;

/** An animal. */
public interface Animals extends Ageable {
}
