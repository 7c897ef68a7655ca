// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class InventoryDragEvent extends org.bukkit.event.Event {
}
