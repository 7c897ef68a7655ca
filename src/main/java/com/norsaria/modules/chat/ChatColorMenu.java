/*
 * Builds the chat colour picker from config under "chat-colors". Each preset from
 * `module.presets()` becomes an item in a configured or automatic slot. Clicking an unlocked
 * preset stores its id in the user's "chat.color" setting, and the optional reset button clears
 * that setting. After either change, `render` runs again with opening false, so the menu redraws
 * to show the new selection without replaying the open sound.
 */
package com.norsaria.modules.chat;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The picker for a player's default chat colour. */
final class ChatColorMenu {

    /**
     * These fourteen slots are the two inner rows of a nine-wide menu, 10–16 and 19–25, which fit
     * the default of four rows.
     */
    private static final List<Integer> DEFAULT_SLOTS = List.of(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25);

    private final ChatModule module;

    ChatColorMenu(ChatModule module) {
        this.module = module;
    }

    void open(Player player) {
        render(player, true);
    }

    private void render(Player player, boolean opening) {
        ConfigurationSection gui = module.config().getConfigurationSection("chat-colors.gui");
        // When the gui section is missing, the menu falls back to four rows and the default title.
        int rows = gui == null ? 4 : gui.getInt("rows", 4);
        Gui menu = new Gui(rows, gui == null ? "Chat Colour" : gui.getString("title", "Chat Colour"));
        menu.fill(ItemBuilder.pane(ItemBuilder.material(gui == null ? null : gui.getString("fill"),
                Material.BLACK_STAINED_GLASS_PANE)));
        menu.border(ItemBuilder.pane(ItemBuilder.material(gui == null ? null : gui.getString("border"),
                Material.PURPLE_STAINED_GLASS_PANE)));

        User user = module.plugin().users().get(player);
        // This is null when the player has no colour set; `preset.id().equals(null)` is then
        // false, so no preset shows as selected.
        String current = user.setting("chat.color");
        String sample = module.config().getString("chat-colors.sample", "The quick brown fox jumps!");
        List<Integer> slots = module.config().getIntegerList("chat-colors.gui.slots");
        // An empty "slots" list, whether missing or configured empty, falls back to the default
        // slots.
        if (slots.isEmpty()) slots = DEFAULT_SLOTS;

        int next = 0;
        for (ChatModule.ColorPreset preset : module.presets().values()) {
            int slot = preset.slot();
            // A preset with a negative slot takes the next free automatic slot. Once those run
            // out, such presets are skipped, while later presets with their own slot are still
            // placed.
            if (slot < 0) {
                if (next >= slots.size()) continue;
                slot = slots.get(next++);
            }
            // An empty permission string unlocks the preset for everyone.
            boolean unlocked = preset.permission().isEmpty() || player.hasPermission(preset.permission());
            boolean selected = preset.id().equals(current);
            // The shared lore lines come first, then exactly one state list. Selected takes
            // priority over unlocked, so a chosen preset shows "lore-selected" even though it is
            // also unlocked.
            List<String> lore = new ArrayList<>(module.config().getStringList("chat-colors.gui.lore"));
            lore.addAll(module.config().getStringList("chat-colors.gui.lore-"
                    + (selected ? "selected" : unlocked ? "unlocked" : "locked")));

            // Locked presets appear as gray dye instead of their own material, and only the
            // selected preset gets the enchantment glint.
            menu.set(slot, ItemBuilder.of(unlocked ? preset.material() : Material.GRAY_DYE)
                    .name(module.config().getString("chat-colors.gui.name", "<preset>"),
                            Text.ph("preset", Text.parse(preset.format() + preset.name())))
                    .lore(lore,
                            Text.ph("preview", Text.parseNoCaps(preset.format()
                                    + Text.mini().escapeTags(sample))),
                            Text.ph("permission", preset.permission()))
                    .meta(meta -> meta.setEnchantmentGlintOverride(selected))
                    .build(), event -> {
                // Clicking a locked preset sends a message and the blocked sound and leaves the
                // setting unchanged.
                if (!unlocked) {
                    module.msg(player, "color-locked");
                    Fx.sound(player, module.config().getString("sounds.blocked", "entity.villager.no"), 0.8f, 1f);
                    return;
                }
                user.setSetting("chat.color", preset.id());
                module.msg(player, "color-selected", Text.ph("preset", Text.parse(preset.format() + preset.name())));
                Fx.sound(player, module.config().getString("sounds.color-select",
                        "entity.experience_orb.pickup"), 0.8f, 1.3f);
                render(player, false);
            });
        }

        ConfigurationSection reset = module.config().getConfigurationSection("chat-colors.gui.reset");
        if (reset != null) {
            // The default reset slot is rows × 9 − 5, which for four rows is 31, the centre of the
            // bottom row.
            menu.set(reset.getInt("slot", rows * 9 - 5),
                    ItemBuilder.fromConfig(reset, Text.ph("preview", Text.parseNoCaps(
                            module.chatColor(player) + Text.mini().escapeTags(sample)))).build(), event -> {
                // Storing null clears the setting, so the player goes back to no chosen preset.
                user.setSetting("chat.color", null);
                module.msg(player, "color-reset");
                Fx.sound(player, module.config().getString("sounds.toggle", "ui.button.click"), 0.8f, 0.9f);
                render(player, false);
            });
        }

        menu.open(player);
        // Only the first open plays the sound; redraws after a click pass opening as false.
        if (opening) Fx.sound(player, module.config().getString("sounds.menu-open",
                "block.chest.open"), 0.6f, 1.3f);
    }
}
