// Stand-in for Paper's org.bukkit.event.block.BlockIgniteEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockIgniteEvent extends org.bukkit.event.Event {
}
