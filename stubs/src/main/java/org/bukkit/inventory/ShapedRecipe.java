// Stand-in for Paper's org.bukkit.inventory.ShapedRecipe: only the members NorsaRia calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe laid out in up to three rows of up to three characters. */
public class ShapedRecipe implements Recipe, Keyed {

    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> choices = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /** The rows; each character names an ingredient, a space an empty cell. */
    public ShapedRecipe shape(String... rows) {
        this.rows = rows.clone();
        choices.clear();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != ' ') choices.put(c, null);
            }
        }
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material material) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(material));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        if (!choices.containsKey(key)) throw new IllegalArgumentException("Symbol " + key + " is not in the shape");
        choices.put(key, choice);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    /** The choice of each character of the shape (null where none was set). */
    public Map<Character, RecipeChoice> getChoiceMap() {
        return new LinkedHashMap<>(choices);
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
