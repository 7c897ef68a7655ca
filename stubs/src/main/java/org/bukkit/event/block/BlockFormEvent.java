// Stand-in for Paper's org.bukkit.event.block.BlockFormEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class BlockFormEvent extends org.bukkit.event.Event {
}
