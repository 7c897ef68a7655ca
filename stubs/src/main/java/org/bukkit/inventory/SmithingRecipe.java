// Stand-in for Paper's org.bukkit.inventory.SmithingRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class SmithingRecipe {
}
