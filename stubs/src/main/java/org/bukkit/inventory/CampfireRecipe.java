// Stand-in for Paper's org.bukkit.inventory.CampfireRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class CampfireRecipe {
}
