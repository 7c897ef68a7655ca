// Stand-in for Paper's org.bukkit.event.inventory.InventoryAction: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public enum InventoryAction {
}
