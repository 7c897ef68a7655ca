// Stand-in for Paper's org.bukkit.inventory.SmithingTrimRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A smithing recipe that puts a trim on armour; it has no fixed result. */
public class SmithingTrimRecipe extends SmithingRecipe {

    private final RecipeChoice template;

    public SmithingTrimRecipe(NamespacedKey key, RecipeChoice template, RecipeChoice base, RecipeChoice addition) {
        super(key, new ItemStack(Material.AIR), base, addition);
        this.template = template;
    }

    public RecipeChoice getTemplate() {
        return template;
    }
}
