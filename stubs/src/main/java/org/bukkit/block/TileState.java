// Stand-in for Paper's org.bukkit.block.TileState: only the members NorsaRia calls.
package org.bukkit.block;

public interface TileState {
}
