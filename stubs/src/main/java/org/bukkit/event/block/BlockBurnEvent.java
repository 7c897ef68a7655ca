// Stand-in for Paper's org.bukkit.event.block.BlockBurnEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockBurnEvent extends org.bukkit.event.Event {
}
