// Stand-in for Paper's org.bukkit.block.TileState: only the members NorsaRia calls.
package org.bukkit.block;

/** The state of a block that holds more than its type (a container, a spawner...). */
public interface TileState extends BlockState {
}
