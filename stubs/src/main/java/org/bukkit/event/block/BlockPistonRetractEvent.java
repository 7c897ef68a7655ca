// Stand-in for Paper's org.bukkit.event.block.BlockPistonRetractEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockPistonRetractEvent extends org.bukkit.event.Event {
}
