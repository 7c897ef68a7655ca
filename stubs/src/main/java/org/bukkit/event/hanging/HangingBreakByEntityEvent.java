// Stand-in for Paper's org.bukkit.event.hanging.HangingBreakByEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.hanging;

public class HangingBreakByEntityEvent extends org.bukkit.event.Event {
}
