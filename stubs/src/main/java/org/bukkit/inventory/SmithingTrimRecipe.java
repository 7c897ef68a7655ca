// Stand-in for Paper's org.bukkit.inventory.SmithingTrimRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class SmithingTrimRecipe {
}
