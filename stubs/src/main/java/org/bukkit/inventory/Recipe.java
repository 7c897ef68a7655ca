// Stand-in for Paper's org.bukkit.inventory.Recipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface Recipe {
}
