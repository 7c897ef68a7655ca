// Stand-in for Paper's org.bukkit.inventory.ShapedRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class ShapedRecipe {
}
