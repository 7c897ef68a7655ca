// Stand-in for Paper's org.bukkit.block.BlockFace: only the members NorsaRia calls.
package org.bukkit.block;

public enum BlockFace {
}
