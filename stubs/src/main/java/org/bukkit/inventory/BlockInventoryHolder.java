// Stand-in for Paper's org.bukkit.inventory.BlockInventoryHolder: only the members NorsaRia calls.
package org.bukkit.inventory;

import org.bukkit.block.Block;

/** A block that owns an inventory. */
public interface BlockInventoryHolder extends InventoryHolder {

    Block getBlock();
}
