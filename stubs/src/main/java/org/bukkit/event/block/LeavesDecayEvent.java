// Stand-in for Paper's org.bukkit.event.block.LeavesDecayEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

public class LeavesDecayEvent extends org.bukkit.event.Event {
}
