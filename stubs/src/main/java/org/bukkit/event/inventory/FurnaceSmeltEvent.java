// Stand-in for Paper's org.bukkit.event.inventory.FurnaceSmeltEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class FurnaceSmeltEvent extends org.bukkit.event.Event {
}
