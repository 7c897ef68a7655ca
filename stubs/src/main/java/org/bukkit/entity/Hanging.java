// Stand-in for Paper's org.bukkit.entity.Hanging: only the members NorsaRia calls.
package org.bukkit.entity;

/** A hanging entity (painting, item frame). */
public interface Hanging extends Entity {
}
