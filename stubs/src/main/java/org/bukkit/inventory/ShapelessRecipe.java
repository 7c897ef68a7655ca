// Stand-in for Paper's org.bukkit.inventory.ShapelessRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class ShapelessRecipe {
}
