// Stand-in for Paper's org.bukkit.inventory.ShapelessRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe whose ingredients may lie anywhere in the grid. */
public class ShapelessRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> choices = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(int count, Material material) {
        // Adds one ingredient at a time, so going over nine throws with the earlier ones already
        // added. Bukkit checks the whole count before adding any.
        for (int i = 0; i < count; i++) addIngredient(new RecipeChoice.MaterialChoice(material));
        return this;
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        if (choices.size() == 9) throw new IllegalArgumentException("A shapeless recipe takes at most 9 ingredients");
        choices.add(choice);
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(choices);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
