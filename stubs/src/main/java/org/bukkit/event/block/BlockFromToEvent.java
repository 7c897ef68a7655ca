// Stand-in for Paper's org.bukkit.event.block.BlockFromToEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockFromToEvent extends org.bukkit.event.Event {
}
