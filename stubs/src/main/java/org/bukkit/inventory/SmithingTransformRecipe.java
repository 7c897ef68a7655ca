// Stand-in for Paper's org.bukkit.inventory.SmithingTransformRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class SmithingTransformRecipe {
}
