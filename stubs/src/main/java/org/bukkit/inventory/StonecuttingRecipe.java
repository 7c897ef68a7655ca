// Stand-in for Paper's org.bukkit.inventory.StonecuttingRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class StonecuttingRecipe {
}
