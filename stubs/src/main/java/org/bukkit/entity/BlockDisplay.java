// Stand-in for Paper's org.bukkit.entity.BlockDisplay: only the members NorsaRia calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** A display that shows a block. */
public interface BlockDisplay extends Display {

    void setBlock(BlockData block);
}
