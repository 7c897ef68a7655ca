// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface PlayerInventory {
}
