// Stand-in for Paper's org.bukkit.inventory.InventoryView: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface InventoryView {
}
