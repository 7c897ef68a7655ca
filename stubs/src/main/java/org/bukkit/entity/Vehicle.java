// Stand-in for Paper's org.bukkit.entity.Vehicle: only the members NorsaRia calls.
package org.bukkit.entity;

/** A vehicle (boat, minecart...). */
public interface Vehicle extends Entity {
}
