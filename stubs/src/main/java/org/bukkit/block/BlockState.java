// Stand-in for Paper's org.bukkit.block.BlockState: only the members NorsaRia calls.
package org.bukkit.block;

public interface BlockState {
}
