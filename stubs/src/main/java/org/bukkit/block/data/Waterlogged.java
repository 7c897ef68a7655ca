// Stand-in for Paper's org.bukkit.block.data.Waterlogged: only the members NorsaRia calls.
package org.bukkit.block.data;

public interface Waterlogged {
}
