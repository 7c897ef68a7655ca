// Stand-in for Paper's org.bukkit.inventory.Inventory: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface Inventory {
}
