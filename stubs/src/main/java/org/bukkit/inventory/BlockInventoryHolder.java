// Stand-in for Paper's org.bukkit.inventory.BlockInventoryHolder: only the members NorsaRia calls.
package org.bukkit.inventory;

/** A block that owns an inventory. */
public interface BlockInventoryHolder extends InventoryHolder {
}
