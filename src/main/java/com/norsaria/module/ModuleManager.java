package com.norsaria.module;

import com.norsaria.NorsaRia;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds every module in registration order and whether each one is switched on, which is kept
 * in {@code modules.yml} ({@code <id>: true|false}) and read back on start and reload.
 */
public final class ModuleManager {

    private final NorsaRia plugin;
    private final File file;
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private YamlConfiguration states;

    public ModuleManager(NorsaRia plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "modules.yml");
        load();
    }

    private void load() {
        states = YamlConfiguration.loadConfiguration(file);
        states.options().setHeader(List.of(
                "Which modules are switched on. Set a module to false to turn it off,",
                "then run /core reload (or use the /core panel)."));
    }

    private void save() {
        try {
            states.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save modules.yml: " + e.getMessage());
        }
    }

    public void register(Module module) {
        modules.put(module.id(), module);
        // New modules are written as on, so the file lists every module.
        if (!states.contains(module.id())) states.set(module.id(), true);
    }

    /** Enables every module that is switched on; one that fails is logged and the rest go on. */
    public void enableAll() {
        save();
        for (Module module : modules.values()) {
            if (states.getBoolean(module.id(), true)) enable(module);
        }
    }

    public void disableAll() {
        modules.values().forEach(Module::disable);
    }

    /** Re-reads modules.yml and restarts every module that is on, so each reloads its file. */
    public void reloadAll() {
        load();
        modules.values().forEach(module -> {
            if (!states.contains(module.id())) states.set(module.id(), true);
        });
        save();
        for (Module module : modules.values()) {
            module.disable();
            if (states.getBoolean(module.id(), true)) enable(module);
        }
    }

    /** Switches a module on or off now and remembers it in modules.yml. */
    public void setEnabled(Module module, boolean enabled) {
        states.set(module.id(), enabled);
        save();
        if (enabled) enable(module);
        else module.disable();
        plugin.commands().sync();
    }

    private void enable(Module module) {
        try {
            module.enable();
        } catch (RuntimeException | Error e) {
            plugin.getLogger().log(Level.SEVERE, "Could not enable module " + module.id(), e);
        }
    }

    /** Every registered module, in registration order. */
    public Collection<Module> all() {
        return Collections.unmodifiableCollection(modules.values());
    }

    /** The registered module of that class, or null. */
    public <T extends Module> T get(Class<T> type) {
        for (Module module : modules.values()) {
            if (type.isInstance(module)) return type.cast(module);
        }
        return null;
    }

    /** The registered module with that id, or null. */
    public Module get(String id) {
        return modules.get(id);
    }

    /** Whether a module with that id is registered and enabled. */
    public boolean isActive(String id) {
        Module module = modules.get(id);
        return module != null && module.isEnabled();
    }
}
