/*
 * Turns each enabled entry under the "links" config section into its own command, which prints
 * that entry's configured lines to the sender with a player placeholder holding the sender's name,
 * then plays a sound to players. The lines, sound and permission of each entry are read once at
 * registration and captured by the executor, so edits to them only take effect when register runs
 * again.
 */
package com.norsaria.modules.utility;

import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

final class LinkCommands {

    private final UtilityModule module;

    LinkCommands(UtilityModule module) { this.module = module; }

    void register() {
        ConfigurationSection links = module.config().getConfigurationSection("links");
        if (links == null) return;
        for (String key : links.getKeys(false)) {
            ConfigurationSection link = links.getConfigurationSection(key);
            // Keys that are not sections, or whose enabled is false, get no command; a missing
            // enabled counts as true.
            if (link == null || !link.getBoolean("enabled", true)) continue;
            String permission = link.getString("permission", "");
            List<String> lines = link.getStringList("lines");
            String sound = link.getString("sound", "block.note_block.chime");
            // The key is lower-cased to form the command name, and an empty or missing permission
            // is passed as null rather than as an empty string.
            module.cmd(UtilityModule.lower(key), permission == null || permission.isEmpty() ? null : permission)
                    .aliases((String[]) link.getStringList("aliases").toArray(String[]::new))
                    .description(link.getString("description", "Shows the " + key + " link"))
                    .executor((sender, label, args) -> {
                        for (String line : lines) {
                            Text.sendPlain(sender, line, Text.ph("player", sender.getName()));
                        }
                        // Console senders still receive the lines; only the sound needs a Player.
                        if (sender instanceof Player player) {
                            Fx.sound(player, sound, 0.8f, 1.4f);
                        }
                    })
                    .completer((sender, args) -> List.of())
                    .register();
        }
    }
}
