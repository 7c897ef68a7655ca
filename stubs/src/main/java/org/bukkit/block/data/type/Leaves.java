// Stand-in for Paper's org.bukkit.block.data.type.Leaves: only the members NorsaRia calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

/** Leaves' block data: persistent leaves (placed by a player) never decay. */
public interface Leaves extends Waterlogged {

    boolean isPersistent();
}
