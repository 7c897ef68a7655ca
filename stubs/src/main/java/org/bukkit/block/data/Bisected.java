// Stand-in for Paper's org.bukkit.block.data.Bisected: only the members NorsaRia calls.
package org.bukkit.block.data;

/** Block data of a two-block-tall block (doors, tall plants). */
public interface Bisected extends BlockData {

    /** Which half of the two blocks this is. */
    enum Half {
        TOP, BOTTOM
    }

    Half getHalf();
}
