// Stand-in for Paper's org.bukkit.entity.AbstractVillager: only the members NorsaRia calls.
package org.bukkit.entity;

/** A villager or wandering trader. */
public interface AbstractVillager extends Ageable {
}
