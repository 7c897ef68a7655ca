// Stand-in for Paper's org.bukkit.inventory.BlockInventoryHolder: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface BlockInventoryHolder {
}
