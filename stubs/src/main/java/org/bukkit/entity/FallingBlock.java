// Stand-in for Paper's org.bukkit.entity.FallingBlock: only the members NorsaRia calls.
package org.bukkit.entity;

/** A falling block. */
public interface FallingBlock extends Entity {
}
