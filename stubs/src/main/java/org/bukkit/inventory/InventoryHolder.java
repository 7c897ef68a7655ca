// Stand-in for Paper's org.bukkit.inventory.InventoryHolder: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface InventoryHolder {
}
