// Stand-in for Paper's org.bukkit.entity.Boss: only the members NorsaRia calls.
package org.bukkit.entity;

/** A boss mob. */
public interface Boss extends Entity {
}
