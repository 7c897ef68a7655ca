// Stand-in for Paper's org.bukkit.block.data.Directional: only the members NorsaRia calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data facing one way. */
public interface Directional extends BlockData {

    BlockFace getFacing();
}
