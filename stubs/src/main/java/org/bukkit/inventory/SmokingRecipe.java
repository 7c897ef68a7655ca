// Stand-in for Paper's org.bukkit.inventory.SmokingRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

public class SmokingRecipe {
}
