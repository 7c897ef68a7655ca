// Stand-in for Paper's org.bukkit.inventory.CookingRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public abstract class CookingRecipe {
}
