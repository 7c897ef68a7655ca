// Stand-in for Paper's org.bukkit.inventory.Recipe: only the members NorsaRia calls.
package org.bukkit.inventory;

/** A way to make an item. */
public interface Recipe {

    ItemStack getResult();
}
