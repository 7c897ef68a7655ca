// Stand-in for Paper's org.bukkit.inventory.SmokingRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** A smoker recipe. */
public class SmokingRecipe extends CookingRecipe<SmokingRecipe> {

    public SmokingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        super(key, result, input);
    }
}
