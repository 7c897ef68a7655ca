// Stand-in for Paper's org.bukkit.block.data.Waterlogged: only the members NorsaRia calls.
package org.bukkit.block.data;

/** Block data that can hold water. */
public interface Waterlogged extends BlockData {

    boolean isWaterlogged();
}
