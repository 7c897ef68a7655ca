package com.norsaria.command;

import com.norsaria.NorsaRia;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The one place every command of the plugin is registered.
 *
 * <p>Whether a command is enabled and which aliases it has are read from {@code commands.yml};
 * missing entries are added with the command's defaults, so server owners can disable or rename
 * any command.
 */
public final class CommandRegistry {

    /** Fallback prefix for registered commands in the command map. */
    private static final String FALLBACK_PREFIX = "norsaria";

    private final NorsaRia plugin;
    private final File file;
    /**
     * Replaced on every reload. Entries added since the last save are lost if they were not saved
     * first.
     */
    private YamlConfiguration yaml;
    /**
     * Set only when register writes default entries, so sync writes the file only when something
     * new appeared.
     */
    private boolean dirty;
    /**
     * Lets several sync calls inside the delay share one command tree refresh.
     */
    private boolean refreshQueued;

    public CommandRegistry(NorsaRia plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "commands.yml");
        reload();
    }

    /** Re-reads {@code commands.yml}. Called on startup and on reload. */
    public void reload() {
        this.yaml = YamlConfiguration.loadConfiguration(file);
        yaml.options().setHeader(List.of(
                "Every command of NorsaRia. Set enabled: false to remove a command,",
                "or change its aliases. Run /core reload afterwards."));
    }

    /**
     * Registers a command if its config entry is enabled.
     *
     * @return whether the command was actually registered.
     */
    public boolean register(CoreCommand command) {
        String path = "commands." + command.getName();
        // Defaults are written only for a missing entry. An owner's existing enabled flag and
        // aliases are never overwritten.
        if (!yaml.contains(path)) {
            yaml.set(path + ".enabled", true);
            yaml.set(path + ".aliases", command.defaultAliases());
            dirty = true;
        }
        // A disabled command never reaches the command map.
        if (!yaml.getBoolean(path + ".enabled", true)) {
            return false;
        }

        // Aliases from the file replace the defaults set through CoreCommand.aliases.
        command.setAliases(new ArrayList<>(yaml.getStringList(path + ".aliases")));
        // The labels are taken before registering, because the command map drops an alias that
        // another command holds from the command's aliases.
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(command.getName());
        CommandMap commandMap = map();
        commandMap.register(FALLBACK_PREFIX, command);

        // Labels still held by a vanilla command are taken over by this command.
        Map<String, Command> known = commandMap.getKnownCommands();
        for (String label : labels) {
            Command existing = known.get(label);
            // A label is taken over only when it points to the same object as its "minecraft:"
            // form, meaning it is a vanilla command. Labels held by other plugins are left alone.
            if (existing != null && existing != command && known.get("minecraft:" + label) == existing) {
                known.put(label, command);
            }
        }
        return true;
    }

    /** Removes a single command from the server command map, restoring vanilla commands it replaced. */
    public void unregister(Command command) {
        CommandMap commandMap = map();
        command.unregister(commandMap);
        Map<String, Command> known = commandMap.getKnownCommands();
        // Labels are collected first, so the map is not changed while it is being streamed.
        List<String> labels = known.entrySet().stream()
                .filter(entry -> entry.getValue() == command)
                .map(Map.Entry::getKey)
                .toList();
        for (String label : labels) {
            known.remove(label);
            // Puts the vanilla command back on the plain label it held before the takeover.
            Command takeover = known.get("minecraft:" + label);
            if (takeover != null) {
                known.put(label, takeover);
            }
        }
    }

    /** Persists {@code commands.yml} and refreshes the client-side command tree for online players. */
    public void sync() {
        if (dirty) {
            try {
                yaml.save(file);
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not save commands.yml: " + ex.getMessage());
            }
            // Cleared even when the save fails, so a failed save is only retried after another
            // register adds entries.
            dirty = false;
        }

        if (refreshQueued) return;
        refreshQueued = true;
        // Five ticks later, every online player receives one updated command tree. The flag makes
        // repeated sync calls within that window collapse into this single task.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            refreshQueued = false;
            Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
        }, 5L);
    }

    private static CommandMap map() {
        return Bukkit.getCommandMap();
    }
}
