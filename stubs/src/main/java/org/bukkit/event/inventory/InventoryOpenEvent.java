// Stand-in for Paper's org.bukkit.event.inventory.InventoryOpenEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class InventoryOpenEvent extends org.bukkit.event.Event {
}
