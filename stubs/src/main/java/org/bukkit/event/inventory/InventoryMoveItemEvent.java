// Stand-in for Paper's org.bukkit.event.inventory.InventoryMoveItemEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class InventoryMoveItemEvent extends org.bukkit.event.Event {
}
