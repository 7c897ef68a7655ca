// Stand-in for Paper's org.bukkit.inventory.DoubleChestInventory: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface DoubleChestInventory {
}
