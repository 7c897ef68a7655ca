/*
 * Serves a recipe viewer command. register builds a tab-completion list of item material names,
 * registers the command and hands cycle to module.repeat. The command resolves a material from its
 * argument or the held item; open collects that material's supported recipes, wraps the page index
 * and builds a 5-row Gui whose ingredient grid is filled by layout and put. Each built window is
 * wrapped in a View kept in the open set until it closes or loses its viewers, and cycle rotates
 * multi-option ingredient slots using one frame counter shared by all views.
 */
package com.norsaria.modules.essentials;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;

/**
 * {@code /recipe} — shows an item's recipe in a 5-row GUI: the ingredient grid
 * (cycling through alternatives), the recipe type, the result, pagination
 * across every supported recipe, and ingredient-click to chain into that
 * ingredient's own recipe.
 */
final class RecipeMenu {

    /**
     * Slots of the 3x3 ingredient grid in a 9-wide inventory, indexed row*3+col, so GRID[4] (slot
     * 20) is the center used for single-input recipes and GRID[3..5] (slots 19, 20, 21) is the
     * middle row used for smithing.
     */
    private static final int[] GRID = {10, 11, 12, 19, 20, 21, 28, 29, 30};

    private final EssentialsModule module;

    /** One open recipe window, tracked so the cycler can update it. */
    private final class View {
        final Gui gui;
        final Material material;
        final List<Recipe> recipes;
        final int index;
        /**
         * Slot to alternative items, filled by put only for choices with more than one option;
         * cycle picks from each list by the shared frame.
         */
        final java.util.Map<Integer, List<ItemStack>> cycling = new java.util.HashMap<>();

        View(Gui gui, Material material, List<Recipe> recipes, int index) {
            this.gui = gui;
            this.material = material;
            this.recipes = recipes;
            this.index = index;
        }
    }

    /**
     * Views leave this set through their Gui's onClose handler, through cycle when no viewer
     * remains, or through disable.
     */
    private final java.util.Set<View> open = new java.util.HashSet<>();
    /** Names of all item materials, for tab completion. */
    private List<String> craftable;
    /**
     * Incremented once per cycle run while any view is open and shared by all views, so every
     * cycling slot advances in step; with 3 options, frames 1, 2, 3, 4 show options 1, 2, 0, 1.
     */
    private int frame;

    RecipeMenu(EssentialsModule module) {
        this.module = module;
    }

    void register() {
        // Built once at register from items that are neither air nor legacy, lowercased with
        // Locale.ROOT, and offered only for the first argument.
        craftable = java.util.Arrays.stream(Material.values())
                .filter(m -> m.isItem() && !m.isAir() && !m.isLegacy())
                .map(m -> m.name().toLowerCase(Locale.ROOT))
                .toList();
        module.cmd("recipe", "core.recipe").aliases("formula", "craftinfo").playerOnly().executor(this::recipe)
                .completer((sender, args) -> args.length == 1 ? craftable : List.of()).register();
        module.repeat(this::cycle, 20L, 20L);
    }

    void disable() {
        // Both the set and each viewer list are copied first because closing an inventory can run
        // the Gui's onClose handler, which removes the view from open during the loop.
        for (View view : java.util.List.copyOf(open)) {
            for (org.bukkit.entity.HumanEntity viewer : java.util.List.copyOf(view.gui.getInventory().getViewers())) {
                viewer.closeInventory();
            }
        }
        // Clears views that had no viewer to close and so never went through onClose.
        open.clear();
    }

    private ConfigurationSection gui() {
        ConfigurationSection section = module.config().getConfigurationSection("recipe-gui");
        // Creating the section when it is absent lets callers rely on the default values passed to
        // getString and getInt instead of checking for null.
        return section != null ? section : module.config().createSection("recipe-gui");
    }

    private void recipe(org.bukkit.command.CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        Material material;
        // With no argument the main-hand item is used; an empty hand shows command usage.
        if (args.length == 0) {
            material = player.getInventory().getItemInMainHand().getType();
            if (material.isAir()) {
                module.usage(sender, "recipe", label);
                return;
            }
        } else {
            material = Material.matchMaterial(args[0]);
            // Names that match nothing, that are air or that are not items are all reported as
            // item-unknown.
            if (material == null || !material.isItem() || material.isAir()) {
                module.fail(player, "item-unknown", Text.ph("input", args[0]));
                return;
            }
        }
        // open returns false only when the material has no recipe of a supported class.
        if (!open(player, material, 0)) {
            module.fail(player, "recipe-none", Text.ph("item", Format.pretty(material.name())));
        }
    }

    /** Opens a recipe page; false when the material has nothing to show. */
    private boolean open(Player player, Material material, int index) {
        // The list is rebuilt on every call, including page turns, so each page reflects the
        // server's current recipes.
        List<Recipe> recipes = new ArrayList<>();
        for (Recipe recipe : Bukkit.getRecipesFor(new ItemStack(material))) {
            if (supported(recipe)) {
                recipes.add(recipe);
            }
        }
        if (recipes.isEmpty()) {
            return false;
        }
        // Wraps the index in both directions: with 3 recipes, previous from page 0 passes -1 and
        // floorMod(-1, 3) gives 2, while next from page 2 passes 3 and gives 0.
        final int page = Math.floorMod(index, recipes.size());
        final Recipe recipe = recipes.get(page);

        ConfigurationSection cfg = gui();
        Gui gui = new Gui(5, cfg.getString("title",
                "<gradient:#a855f7:#ec4899><b>Recipe</b></gradient> <dark_gray>» <white><item>"),
                Text.ph("item", Format.pretty(material.name())));
        gui.fill(ItemBuilder.pane(ItemBuilder.material(cfg.getString("fill"), Material.BLACK_STAINED_GLASS_PANE)));
        gui.border(ItemBuilder.pane(ItemBuilder.material(cfg.getString("border"), Material.PURPLE_STAINED_GLASS_PANE)));

        final View view = new View(gui, material, recipes, page);

        // Grid slots are emptied after fill and border so positions without an ingredient show
        // nothing rather than a pane.
        for (int slot : GRID) {
            gui.clear(slot);
        }
        layout(view, recipe);

        String type = typeKey(recipe);
        // The type item comes from the "types.<key>" section; the page placeholder is 1-based.
        gui.set(cfg.getInt("type-slot", 23), ItemBuilder
                .fromConfig(cfg.getConfigurationSection("types." + type),
                        Text.ph("page", page + 1), Text.ph("pages", recipes.size()))
                .build());
        // The result is cloned so the GUI holds its own stack rather than the recipe's.
        gui.set(cfg.getInt("result-slot", 25), recipe.getResult().clone());

        // Navigation appears only with several recipes; each click calls open again and builds a
        // whole new Gui for the neighbouring page.
        if (recipes.size() > 1) {
            gui.set(cfg.getInt("previous.slot", 39), ItemBuilder.fromConfig(cfg.getConfigurationSection("previous"),
                    Text.ph("page", page + 1), Text.ph("pages", recipes.size())).build(), e -> {
                        module.play(player, "click");
                        open(player, material, page - 1);
                    });
            gui.set(cfg.getInt("next.slot", 41), ItemBuilder.fromConfig(cfg.getConfigurationSection("next"),
                    Text.ph("page", page + 1), Text.ph("pages", recipes.size())).build(), e -> {
                        module.play(player, "click");
                        open(player, material, page + 1);
                    });
        }
        gui.set(cfg.getInt("close.slot", 40),
                ItemBuilder.fromConfig(cfg.getConfigurationSection("close")).build(), e -> {
                    module.play(player, "click");
                    player.closeInventory();
                });
        gui.onClose(viewer -> open.remove(view));
        open.add(view);
        gui.open(player);
        module.play(player, "recipe-open");
        return true;
    }

    /** Recipe classes whose inputs/output we can lay out. */
    private static boolean supported(Recipe recipe) {
        return recipe instanceof org.bukkit.inventory.ShapedRecipe
                || recipe instanceof org.bukkit.inventory.ShapelessRecipe
                || Compat.isTransmute(recipe)
                || recipe instanceof org.bukkit.inventory.CookingRecipe
                || recipe instanceof org.bukkit.inventory.StonecuttingRecipe
                || recipe instanceof org.bukkit.inventory.SmithingTransformRecipe
                || recipe instanceof org.bukkit.inventory.SmithingTrimRecipe;
    }

    /** Config type key for a recipe. */
    private static String typeKey(Recipe recipe) {
        // Blasting, smoking and campfire recipes are all CookingRecipe subclasses, so they must be
        // tested before the general CookingRecipe check or they would all report "smelting";
        // shaped, shapeless and transmute recipes fall through to "crafting".
        if (recipe instanceof org.bukkit.inventory.BlastingRecipe) {
            return "blasting";
        }
        if (recipe instanceof org.bukkit.inventory.SmokingRecipe) {
            return "smoking";
        }
        if (recipe instanceof org.bukkit.inventory.CampfireRecipe) {
            return "campfire";
        }
        if (recipe instanceof org.bukkit.inventory.CookingRecipe) {
            return "smelting";
        }
        if (recipe instanceof org.bukkit.inventory.StonecuttingRecipe) {
            return "stonecutting";
        }
        if (recipe instanceof org.bukkit.inventory.SmithingRecipe) {
            return "smithing";
        }
        return "crafting";
    }

    /** Lays a recipe's inputs into the grid; cooking uses the center slot. */
    private void layout(View view, Recipe recipe) {
        if (recipe instanceof org.bukkit.inventory.ShapedRecipe shaped) {
            String[] shape = shaped.getShape();
            java.util.Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            // Shape rows map row-major onto GRID, capped at 3x3; a shape of {"AA", "AA"} fills
            // GRID 0, 1, 3, 4, which are slots 10, 11, 19, 20. Characters with no entry in the
            // choice map give null, which put skips.
            for (int row = 0; row < shape.length && row < 3; row++) {
                for (int col = 0; col < shape[row].length() && col < 3; col++) {
                    put(view, GRID[row * 3 + col], choices.get(shape[row].charAt(col)));
                }
            }
            return;
        }
        if (recipe instanceof org.bukkit.inventory.ShapelessRecipe shapeless) {
            List<RecipeChoice> choices = shapeless.getChoiceList();
            // At most 9 choices, placed in list order from the top-left.
            for (int i = 0; i < choices.size() && i < 9; i++) {
                put(view, GRID[i], choices.get(i));
            }
            return;
        }
        if (Compat.isTransmute(recipe)) {
            List<RecipeChoice> choices = Compat.transmuteChoices(recipe);
            for (int i = 0; i < choices.size(); i++) {
                put(view, GRID[i], choices.get(i));
            }
            return;
        }
        if (recipe instanceof org.bukkit.inventory.CookingRecipe<?> cooking) {
            // Single-input recipes use the center slot.
            put(view, GRID[4], cooking.getInputChoice());
            return;
        }
        if (recipe instanceof org.bukkit.inventory.StonecuttingRecipe cutting) {
            put(view, GRID[4], cutting.getInputChoice());
            return;
        }
        if (recipe instanceof org.bukkit.inventory.SmithingTransformRecipe smithing) {
            // Template, base and addition sit left to right across the middle row.
            put(view, GRID[3], smithing.getTemplate());
            put(view, GRID[4], smithing.getBase());
            put(view, GRID[5], smithing.getAddition());
            return;
        }
        if (recipe instanceof org.bukkit.inventory.SmithingTrimRecipe trim) {
            put(view, GRID[3], trim.getTemplate());
            put(view, GRID[4], trim.getBase());
            put(view, GRID[5], trim.getAddition());
        }
    }

    /** Places a choice, registering it for alternative cycling when plural. */
    private void put(View view, int slot, RecipeChoice choice) {
        // A choice with no usable item leaves the slot empty; only choices with several options
        // are registered for cycling.
        List<ItemStack> options = options(choice);
        if (options.isEmpty()) {
            return;
        }
        if (options.size() > 1) {
            view.cycling.put(slot, options);
        }
        setIngredient(view, slot, options.get(0));
    }

    private void setIngredient(View view, int slot, ItemStack item) {
        // Replaces both the item and its click handler; cycle calls this on every frame, so the
        // handler is set again each time.
        view.gui.set(slot, item, event -> {
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            // Chain into the ingredient's own recipe.
            Material clicked = event.getCurrentItem() == null ? null : event.getCurrentItem().getType();
            if (clicked != null && clicked != view.material) {
                // When the ingredient has no supported recipe, open returns false and the current
                // menu stays open with an error sound.
                if (open(player, clicked, 0)) {
                    module.play(player, "click");
                } else {
                    module.play(player, "error");
                }
            }
        });
    }

    /** The concrete (non-air) items one ingredient accepts. */
    private static List<ItemStack> options(RecipeChoice choice) {
        List<ItemStack> options = new ArrayList<>();
        // Material choices drop air and non-item materials, exact choices are cloned, and any
        // other choice type is read through getItemStack with runtime exceptions swallowed,
        // leaving the list empty.
        if (choice instanceof RecipeChoice.MaterialChoice materials) {
            for (Material material : materials.getChoices()) {
                if (material.isItem() && !material.isAir()) {
                    options.add(new ItemStack(material));
                }
            }
        } else if (choice instanceof RecipeChoice.ExactChoice exact) {
            for (ItemStack item : exact.getChoices()) {
                options.add(item.clone());
            }
        } else if (choice != null) {
            try {
                ItemStack item = choice.getItemStack();
                if (item != null && !item.getType().isAir()) {
                    options.add(item);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return options;
    }

    private void cycle() {
        if (open.isEmpty()) {
            return;
        }
        frame++;
        for (View view : java.util.List.copyOf(open)) {
            // Views whose inventory has no viewer are dropped here as well as by onClose.
            if (view.gui.getInventory().getViewers().isEmpty()) {
                open.remove(view);
                continue;
            }
            for (java.util.Map.Entry<Integer, List<ItemStack>> entry : view.cycling.entrySet()) {
                List<ItemStack> options = entry.getValue();
                // frame modulo the option count picks the item; frame 5 with 2 options shows index
                // 1.
                setIngredient(view, entry.getKey(), options.get(frame % options.size()));
            }
        }
    }
}
