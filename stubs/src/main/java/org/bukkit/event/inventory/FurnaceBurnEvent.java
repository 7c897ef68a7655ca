// Stand-in for Paper's org.bukkit.event.inventory.FurnaceBurnEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class FurnaceBurnEvent extends org.bukkit.event.Event {
}
