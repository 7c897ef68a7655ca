// Stand-in for Paper's org.bukkit.event.hanging.HangingPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.hanging;

public class HangingPlaceEvent extends org.bukkit.event.Event {
}
