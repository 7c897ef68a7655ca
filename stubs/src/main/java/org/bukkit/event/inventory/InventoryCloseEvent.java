// Stand-in for Paper's org.bukkit.event.inventory.InventoryCloseEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class InventoryCloseEvent extends org.bukkit.event.Event {
}
