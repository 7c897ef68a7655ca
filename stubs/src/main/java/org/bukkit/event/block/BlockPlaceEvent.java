// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockPlaceEvent extends org.bukkit.event.Event {
}
