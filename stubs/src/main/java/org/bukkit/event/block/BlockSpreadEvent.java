// Stand-in for Paper's org.bukkit.event.block.BlockSpreadEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockSpreadEvent extends org.bukkit.event.Event {
}
