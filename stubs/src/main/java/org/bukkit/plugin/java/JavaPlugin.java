// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: only the members NorsaRia calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.LoadedPlugin;

/**
 * The class a plug-in's main class extends. The host creates it from plugin.yml and gives it
 * its data folder ({@code plugins/<name>}), its {@code config.yml} (with the jar's copy as
 * defaults) and its jar's resources.
 */
public abstract class JavaPlugin implements Plugin {

    private final LoadedPlugin loaded = LoadedPlugin.constructing();
    private FileConfiguration config;

    protected JavaPlugin() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return loaded.getName();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return loaded;
    }

    @Override
    public final Logger getLogger() {
        return loaded.logger();
    }

    @Override
    public final boolean isEnabled() {
        return loaded.enabled();
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public final File getDataFolder() {
        return loaded.dataFolder();
    }

    /** {@code config.yml} of the data folder, loaded on first use. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Re-reads {@code config.yml}, with the jar's {@code config.yml} as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile(), e);
        }
    }

    /** Copies the jar's {@code config.yml} into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (!configFile().exists()) saveResource("config.yml", false);
    }

    /** A file of the plug-in's jar, or null. */
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        return loaded.resource(filename);
    }

    /** Copies a file of the jar to the same path under the data folder; an existing file is kept unless {@code replace}. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        String path = resourcePath.replace('\\', '/');
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }

    @Override
    public String toString() {
        return getName() + " v" + loaded.getVersion();
    }
}
