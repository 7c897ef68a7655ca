// Stand-in for Paper's org.bukkit.inventory.RecipeChoice: only the members NorsaRia calls.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

/** What one ingredient slot of a recipe accepts. */
public interface RecipeChoice {

    /** One item the choice accepts. */
    ItemStack getItemStack();

    /** Any of some materials. */
    final class MaterialChoice implements RecipeChoice {

        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(List.of(choices));
        }

        public MaterialChoice(List<Material> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("A choice needs at least one material");
            this.choices = List.copyOf(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }

        @Override
        public ItemStack getItemStack() {
            return new ItemStack(choices.get(0));
        }
    }

    /** Any of some exact items (meta included). */
    final class ExactChoice implements RecipeChoice {

        private final List<ItemStack> choices;

        public ExactChoice(List<ItemStack> choices) {
            if (choices.isEmpty()) throw new IllegalArgumentException("A choice needs at least one item");
            this.choices = choices.stream().map(ItemStack::clone).toList();
        }

        public List<ItemStack> getChoices() {
            return choices.stream().map(ItemStack::clone).toList();
        }

        @Override
        public ItemStack getItemStack() {
            return choices.get(0).clone();
        }
    }
}
