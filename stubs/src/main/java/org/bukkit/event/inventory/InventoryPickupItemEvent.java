// Stand-in for Paper's org.bukkit.event.inventory.InventoryPickupItemEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class InventoryPickupItemEvent extends org.bukkit.event.Event {
}
