// Stand-in for Paper's org.bukkit.event.hanging.HangingBreakEvent: only the members NorsaRia calls.
package org.bukkit.event.hanging;

public class HangingBreakEvent extends org.bukkit.event.Event {
}
