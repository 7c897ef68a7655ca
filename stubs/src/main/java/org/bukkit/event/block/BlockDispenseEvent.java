// Stand-in for Paper's org.bukkit.event.block.BlockDispenseEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockDispenseEvent extends org.bukkit.event.Event {
}
