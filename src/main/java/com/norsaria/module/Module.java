package com.norsaria.module;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Base class for every feature of the plugin - a self-contained unit with its
 * own config file, commands, listeners and lifecycle.
 */
public abstract class Module {

    protected final NorsaRia plugin;
    private final String id;
    /**
     * Everything registered through the helpers is tracked here, so disable() can undo it.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final List<CoreCommand> commands = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private FileConfiguration config;
    private File configFile;
    private boolean configBroken;
    private boolean enabled;

    protected Module(NorsaRia plugin, String id) {
        this.plugin = plugin;
        this.id = id;
    }

    public final String id() {
        return id;
    }

    /** Display name shown in the control panel. */
    public abstract String displayName();

    /** One-line description shown in the control panel. */
    public abstract String description();

    /** Icon used in the control panel. */
    public abstract org.bukkit.Material icon();

    public final boolean isEnabled() {
        return enabled;
    }

    /** Register listeners, commands and tasks here. */
    protected abstract void onEnable();

    /** Undo {@link #onEnable()} that isn't handled by the base class. */
    protected void onDisable() {
    }

    /**
     * Calling this again while already enabled does nothing.
     */
    final void enable() {
        if (enabled) {
            return;
        }
        // The config is loaded before onEnable() so the module can read it during setup.
        reloadConfig();
        // a module that half-registers and throws is torn down again, so its
        // listeners/commands/tasks don't stay registered
        try {
            onEnable();
        } catch (RuntimeException | Error e) {
            enabled = true; // let disable() tear down whatever did register
            disable();
            // After the partial registration is torn down, the original failure is rethrown to the
            // caller.
            throw e;
        }
        enabled = true;
    }

    final void disable() {
        if (!enabled) {
            return;
        }
        // Errors in onDisable() are only logged, so the base cleanup below always runs.
        try {
            onDisable();
        } catch (Exception e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Error while disabling module " + id, e);
        }
        listeners.forEach(HandlerList::unregisterAll);
        listeners.clear();
        commands.forEach(plugin.commands()::unregister);
        commands.clear();
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        enabled = false;
    }

    /**
     * (Re)loads {@code modules/<id>.yml}, first copying it from the plugin jar
     * if it does not exist yet.
     *
     * <p>A file that exists but doesn't parse is replaced by an empty
     * {@link YamlConfiguration} for this call and marked broken, so
     * {@link #saveConfig()} refuses to write over it.
     *
     * <p>Keys present in the jar's default file but missing from this one are
     * merged in; existing values are left alone.
     */
    public void reloadConfig() {
        String path = "modules/" + id + ".yml";
        configFile = new File(plugin.getDataFolder(), path);
        if (!configFile.exists()) {
            try (InputStream bundled = plugin.getResource(path)) {
                if (bundled != null) {
                    // Only copied when the file is missing and the jar has a default. Passing false never
                    // overwrites an existing file.
                    plugin.saveResource(path, false);
                }
            } catch (IOException ignored) {
                // closing the jar resource stream failed; nothing to recover
            }
        }
        // A missing file with no jar default leaves an empty config that is not marked broken.
        YamlConfiguration loaded = new YamlConfiguration();
        boolean parsed = true;
        try {
            if (configFile.exists()) {
                loaded.load(configFile);
            }
        } catch (IOException | InvalidConfigurationException e) {
            parsed = false;
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Could not read " + path
                    + " (using the defaults until it is fixed): " + e.getMessage());
        }
        config = loaded;
        // Reset on every reload, so fixing the file and reloading allows saving again.
        configBroken = !parsed;

        // Fill in keys the jar has that this file doesn't: top-level keys,
        // plus nested keys inside the DEEP_MERGE sections. A file too broken
        // to read is not written back (see saveConfig).
        InputStream stream = plugin.getResource(path);
        if (stream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(stream, StandardCharsets.UTF_8));
            // Merged keys are also filled into a broken config for this session, but saveConfig()
            // refuses to write it.
            if (mergeDefaults(config, defaults)) {
                saveConfig(); // only missing keys are added
            }
        }
    }

    /** Sections whose nested keys are merged one by one, not only as a whole. */
    private static final java.util.Set<String> DEEP_MERGE = java.util.Set.of(
            "messages", "settings", "gui", "menu", "menus", "sounds", "effects",
            "titles", "format", "formats");

    /** Copies keys present in {@code defaults} but absent from {@code config}. */
    private static boolean mergeDefaults(FileConfiguration config, YamlConfiguration defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            // The true flag ignores defaults, so only values actually in the file count as
            // present.
            if (!config.contains(key, true)) {
                config.set(key, defaults.get(key));
                changed = true;
                continue;
            }
            // deep-merge only the listed sections, so an entry added to one of
            // them appears without anyone deleting the file first
            if (DEEP_MERGE.contains(key) && defaults.isConfigurationSection(key)
                    && config.isConfigurationSection(key)) {
                // Nested paths are walked and only leaf values are copied. For example, a missing
                // default messages.shop.title is added while an existing messages.shop.buy is
                // kept.
                for (String sub : defaults.getConfigurationSection(key).getKeys(true)) {
                    String full = key + "." + sub;
                    if (!defaults.isConfigurationSection(full) && !config.contains(full, true)) {
                        config.set(full, defaults.get(full));
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    public FileConfiguration config() {
        return config;
    }

    public void saveConfig() {
        if (configBroken) {
            // never write over a file we couldn't read
            plugin.getLogger().warning("Not saving " + configFile.getName()
                    + " because it has errors; fix it and run /core reload.");
            return;
        }
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Could not save " + configFile.getName(), e);
        }
    }

    /** A file in the plugin's {@code data/} folder, created on demand. */
    public File dataFile(String name) {
        // This data folder is shared by all modules, not kept per module.
        File folder = new File(plugin.getDataFolder(), "data");
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
        return new File(folder, name);
    }

    // region messaging

    /**
     * The raw MiniMessage for a message key, with no placeholders resolved.
     */
    public String raw(String key) {
        // A missing key gives a visible red placeholder instead of null, so Text.send always gets
        // a string.
        return config.getString("messages." + key, "<red>Missing message: messages." + key);
    }

    /** Sends a message to one recipient. */
    public void msg(CommandSender to, String key, TagResolver... placeholders) {
        Text.send(to, raw(key), placeholders);
    }

    // endregion
    // region lifecycle helpers

    protected void listen(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
        listeners.add(listener);
    }

    protected CoreCommand command(String name) {
        // NOT added to commands here: registerCommand() tracks only on real
        // success, so a failed registration leaves no entry to unregister
        return new CoreCommand(this, name);
    }

    public void registerCommand(CoreCommand command) {
        // Only commands that actually registered are tracked for unregistering later.
        if (plugin.commands().register(command)) {
            commands.add(command);
        }
    }

    /**
     * Delay and period are in server ticks.
     */
    protected BukkitTask timer(Runnable runnable, long delay, long period) {
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    protected BukkitTask asyncTimer(Runnable runnable, long delay, long period) {
        // Runs off the main server thread.
        BukkitTask task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    /** A one-shot task that is cancelled if the module is disabled first. */
    protected BukkitTask later(Runnable runnable, long delay) {
        // Kept in the tracked list even after it has run.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
        tasks.add(task);
        return task;
    }

    public NorsaRia plugin() {
        return plugin;
    }

    // endregion
}
