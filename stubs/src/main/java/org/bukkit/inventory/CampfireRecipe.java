// Stand-in for Paper's org.bukkit.inventory.CampfireRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** A campfire recipe. */
public class CampfireRecipe extends CookingRecipe<CampfireRecipe> {

    public CampfireRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        super(key, result, input);
    }
}
