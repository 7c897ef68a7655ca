// Stand-in for Paper's org.bukkit.event.block.BlockMultiPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockMultiPlaceEvent extends org.bukkit.event.Event {
}
