// Stand-in for Paper's org.bukkit.event.block.BlockFadeEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockFadeEvent extends org.bukkit.event.Event {
}
