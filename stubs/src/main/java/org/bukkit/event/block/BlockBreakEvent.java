// Stand-in for Paper's org.bukkit.event.block.BlockBreakEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockBreakEvent extends org.bukkit.event.Event {
}
