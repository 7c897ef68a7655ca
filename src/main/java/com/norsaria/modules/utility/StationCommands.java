/*
 * Registers one command per crafting-station type, plus a trash command. A station command passes
 * the player, the station key and an optional parsed title to Compat.stations(), and plays a sound
 * only when that call reports the station opened. The trash command opens an editable Gui. When it
 * closes, the Gui's contents are counted and cleared, and the feedback depends on whether anything
 * was in it.
 */
package com.norsaria.modules.utility;

import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.List;

import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class StationCommands {

    private final UtilityModule module;

    StationCommands(UtilityModule module) { this.module = module; }

    void register() {
        // The first argument is both the command name and the permission suffix, so "craft" needs
        // core.craft; the remaining arguments become aliases.
        station("craft", "workbench", "wb", "craftingtable");
        station("anvil");
        station("smithing", "smithingtable");
        station("stonecutter");
        station("grindstone");
        station("loom");
        station("cartography", "cartographytable");

        module.cmd("trash", "core.trash")
                .aliases("disposal", "bin")
                .playerOnly()
                .executor((sender, label, args) -> openTrash((Player) sender))
                .completer((sender, args) -> List.of())
                .register();
    }

    private void station(String key, String... aliases) {
        module.cmd(key, "core." + key)
                .aliases(aliases)
                .playerOnly()
                .executor((sender, label, args) -> {
                    Player player = (Player) sender;
                    // The station section is read on every use, so title and sound edits apply
                    // without registering again.
                    ConfigurationSection section = module.config().getConfigurationSection("stations." + key);
                    String title = section == null ? "" : section.getString("title", "");
                    // An empty or missing title is passed as null instead of being parsed.
                    boolean opened = Compat.stations().open(player, key,
                            title == null || title.isEmpty() ? null : Text.parse(title));
                    if (opened) {
                        // Without a stations.<key> section, the sound falls back to
                        // block.wood.place.
                        Fx.sound(player, section == null ? "block.wood.place"
                                : section.getString("sound", "block.wood.place"), 0.8f, 1.2f);
                    }
                })
                .completer((sender, args) -> List.of())
                .register();
    }

    private void openTrash(Player player) {
        // Rows are clamped into 1..6, so a configured 8 gives 6 and a configured 0 gives 1.
        int rows = Math.max(1, Math.min(6, module.config().getInt("trash.rows", 4)));
        Gui gui = new Gui(rows, module.config().getString("trash.title", "<dark_red><b>Trash</b>"));
        gui.editable(true);
        gui.onClose(who -> {
            int disposed = 0;
            // This sums stack amounts, not occupied slots: stacks of 64 and 1 give disposed = 65,
            // while null and air slots add nothing.
            for (ItemStack item : gui.getInventory().getContents()) {
                if (item != null && !item.getType().isAir()) disposed += item.getAmount();
            }
            // Clearing on close is what discards the items; nothing is handed back to the player.
            gui.getInventory().clear();
            if (disposed > 0) {
                module.msg(who, "trash-disposed", Text.ph("amount", disposed));
                module.play(who, "trash-dispose");
                // Both effects spawn one block above the player's feet, and run only when at least
                // one item was discarded.
                Fx.spawn(who.getLocation().add(0, 1, 0), Particle.LAVA, 8, 0.3, 0.0);
                Fx.spawn(who.getLocation().add(0, 1, 0), Particle.LARGE_SMOKE, 12, 0.3, 0.02);
            } else {
                module.play(who, "trash-close");
            }
        });
        gui.open(player);
        module.play(player, "trash-open");
        module.msg(player, "trash-opened");
    }
}
