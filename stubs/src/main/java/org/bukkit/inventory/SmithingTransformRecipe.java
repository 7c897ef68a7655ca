// Stand-in for Paper's org.bukkit.inventory.SmithingTransformRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** A smithing recipe that turns the base into the result (as netherite upgrades do). */
public class SmithingTransformRecipe extends SmithingRecipe {

    private final RecipeChoice template;

    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base,
            RecipeChoice addition) {
        super(key, result, base, addition);
        this.template = template;
    }

    public RecipeChoice getTemplate() {
        return template;
    }
}
