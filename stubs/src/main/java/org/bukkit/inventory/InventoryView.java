// Stand-in for Paper's org.bukkit.inventory.InventoryView: only the members NorsaRia calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;

/**
 * What a player has open: a top inventory over their own. Raw slots count the top inventory first,
 * then the player's storage (9-35) and hotbar (0-8).
 */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    InventoryType getType();

    Component title();

    /** The inventory a raw slot lies in; null outside the window. */
    Inventory getInventory(int rawSlot);

    /** The raw slot's index within its own inventory. */
    int convertSlot(int rawSlot);

    int countSlots();

    void close();
}
