// Stand-in for Paper's org.bukkit.event.block.BlockPistonExtendEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockPistonExtendEvent extends org.bukkit.event.Event {
}
