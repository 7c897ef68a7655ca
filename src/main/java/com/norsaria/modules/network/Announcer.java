/*
 * Broadcasts configured announcements, each a subsection of announcer.messages holding lines, an
 * optional worlds list and an optional permission. next picks an id either in order, with a
 * cursor, or at random while avoiding the previous pick. It is gated by an enabled flag and a
 * minimum player count. broadcast sends a named id on demand, or reports the known ids. Both end
 * in send, which filters online players by world and permission and sends each one every line,
 * followed by the configured sound.
 */
package com.norsaria.modules.network;

import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Timed announcements. Each announcement is a block of {@code lines}, optionally limited to
 * certain {@code worlds}/{@code permission}, and can also be broadcast manually.
 */
final class Announcer {

    private final NetworkModule module;

    /** Sequential cursor and the id of the last announcement sent. */
    private int index;
    /**
     * next sets this in both modes, but only random mode reads it. broadcast leaves it and the
     * cursor unchanged.
     */
    private String last;

    Announcer(NetworkModule module) {
        this.module = module;
    }

    private ConfigurationSection messages() {
        return module.config().getConfigurationSection("announcer.messages");
    }

    /** The configured announcement ids. */
    List<String> ids() {
        ConfigurationSection section = messages();
        // Returns an empty list when the section is missing, otherwise a copy of its top-level
        // keys in the section's order.
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    /** Broadcasts the next announcement. */
    void next() {
        if (!module.config().getBoolean("announcer.enabled", true)) {
            return;
        }
        // With min-players 3 and two players online, nothing is sent.
        if (Bukkit.getOnlinePlayers().size() < module.config().getInt("announcer.min-players", 1)) {
            return;
        }
        List<String> ids = ids();
        if (ids.isEmpty()) {
            return;
        }

        String id;
        // The size check keeps the loop from spinning forever when the only id equals last.
        if ("random".equalsIgnoreCase(module.config().getString("announcer.mode", "sequential"))
                && ids.size() > 1) {
            do {
                id = ids.get(ThreadLocalRandom.current().nextInt(ids.size()));
            } while (id.equals(last));
        } else {
            // Wraps the cursor at the end of the list, or after the list has shrunk. With ids [a,
            // b, c] and index 3, a is sent and index becomes 1.
            if (index >= ids.size()) {
                index = 0;
            }
            id = ids.get(index++);
        }
        last = id;
        send(id);
    }

    /** Broadcasts a specific announcement, reporting an error if it does not exist. */
    void broadcast(CommandSender sender, String id) {
        ConfigurationSection messages = messages();
        // The id must name a subsection, so a plain value under that key also counts as unknown.
        if (messages == null || !messages.isConfigurationSection(id)) {
            module.error(sender, "unknown-announcement", Text.ph("id", id),
                    Text.ph("list", String.join(", ", ids())));
            return;
        }
        send(id);
        module.msg(sender, "announced", Text.ph("id", id));
    }

    /** Renders and sends one announcement to every eligible player. */
    private void send(String id) {
        ConfigurationSection section = messages().getConfigurationSection(id);
        if (section == null) {
            return;
        }
        List<String> lines = section.getStringList("lines");
        if (lines.isEmpty()) {
            return;
        }
        List<String> worlds = section.getStringList("worlds");
        String permission = section.getString("permission", "");
        ConfigurationSection sound = module.config().getConfigurationSection("announcer.sound");

        for (Player player : Bukkit.getOnlinePlayers()) {
            // An empty worlds list or an empty permission means no restriction.
            if (!worlds.isEmpty() && !worlds.contains(player.getWorld().getName())) {
                continue;
            }
            if (permission != null && !permission.isEmpty() && !player.hasPermission(permission)) {
                continue;
            }
            for (String line : lines) {
                // Empty lines are sent as blank components to space out the block.
                if (line.isEmpty()) {
                    player.sendMessage(Component.empty());
                } else {
                    Text.sendPlain(player, NetworkModule.fill(line, "player", player.getName()));
                }
            }
            // The sound plays once per player who received the lines.
            NetworkModule.sound(player, sound);
        }
    }
}
