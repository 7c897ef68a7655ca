// Stand-in for Paper's org.bukkit.inventory.TransmuteRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class TransmuteRecipe {
}
