// Stand-in for Paper's org.bukkit.block.data.BlockData: only the members NorsaRia calls.
package org.bukkit.block.data;

public interface BlockData {
}
