// Stand-in for Paper's org.bukkit.event.block.BlockFertilizeEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockFertilizeEvent extends org.bukkit.event.Event {
}
