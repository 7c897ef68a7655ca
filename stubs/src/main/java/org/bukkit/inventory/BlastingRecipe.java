// Stand-in for Paper's org.bukkit.inventory.BlastingRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class BlastingRecipe {
}
