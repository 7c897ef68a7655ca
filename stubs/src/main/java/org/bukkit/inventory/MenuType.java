// Stand-in for Paper's org.bukkit.inventory.MenuType: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface MenuType {
}
