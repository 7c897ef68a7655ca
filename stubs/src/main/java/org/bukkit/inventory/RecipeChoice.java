// Stand-in for Paper's org.bukkit.inventory.RecipeChoice: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface RecipeChoice {
}
