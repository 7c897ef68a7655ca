// Stand-in for Paper's org.bukkit.inventory.FurnaceRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** A furnace recipe. */
public class FurnaceRecipe extends CookingRecipe<FurnaceRecipe> {

    public FurnaceRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        super(key, result, input);
    }
}
