// Stand-in for Paper's org.bukkit.event.block.BlockExplodeEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockExplodeEvent extends org.bukkit.event.Event {
}
