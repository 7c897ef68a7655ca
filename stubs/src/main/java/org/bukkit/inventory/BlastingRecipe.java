// Stand-in for Paper's org.bukkit.inventory.BlastingRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** A blast furnace recipe. */
public class BlastingRecipe extends CookingRecipe<BlastingRecipe> {

    public BlastingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        super(key, result, input);
    }
}
