// Stand-in for Paper's org.bukkit.entity.Allay: only the members NorsaRia calls.
package org.bukkit.entity;

/** An allay. */
public interface Allay extends Mob {
}
