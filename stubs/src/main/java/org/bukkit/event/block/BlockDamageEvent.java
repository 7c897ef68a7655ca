// Stand-in for Paper's org.bukkit.event.block.BlockDamageEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockDamageEvent extends org.bukkit.event.Event {
}
