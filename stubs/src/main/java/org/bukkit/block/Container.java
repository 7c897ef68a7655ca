// Stand-in for Paper's org.bukkit.block.Container: only the members NorsaRia calls.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

/** A block that holds items. */
public interface Container extends TileState, BlockInventoryHolder {

    Inventory getInventory();
}
