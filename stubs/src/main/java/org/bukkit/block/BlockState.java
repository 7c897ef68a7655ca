// Stand-in for Paper's org.bukkit.block.BlockState: only the members NorsaRia calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A copy of a block's type and data (and its tile data) taken at one moment. */
public interface BlockState {

    Block getBlock();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    /** Writes this state back to its block; answers whether it did. */
    boolean update(boolean force, boolean applyPhysics);
}
