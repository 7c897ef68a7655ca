// Stand-in for Paper's org.bukkit.block.Block: only the members NorsaRia calls.
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** One block position of a world; equal when world and coordinates are. */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    BlockState getState();

    BlockState getState(boolean useSnapshot);

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Biome getBiome();

    boolean isLiquid();

    boolean isPassable();

    boolean isReplaceable();

    boolean isPreferredTool(ItemStack tool);

    boolean breakNaturally(boolean triggerEffect);

    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);
}
