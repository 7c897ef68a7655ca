// Stand-in for Paper's org.bukkit.inventory.TransmuteRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe that turns the input into the result type, keeping its data (as dyeing does). */
public class TransmuteRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final Material result;
    private final RecipeChoice input;
    private final RecipeChoice material;

    public TransmuteRecipe(NamespacedKey key, Material result, RecipeChoice input, RecipeChoice material) {
        this.key = key;
        this.result = result;
        this.input = input;
        this.material = material;
    }

    public RecipeChoice getInput() {
        return input;
    }

    public RecipeChoice getMaterial() {
        return material;
    }

    @Override
    public ItemStack getResult() {
        return new ItemStack(result);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
