// Stand-in for Paper's org.bukkit.inventory.meta.BlockStateMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** The block state a container or spawner item carries. */
public interface BlockStateMeta extends ItemMeta {

    boolean hasBlockState();

    BlockState getBlockState();

    void setBlockState(BlockState state);
}
