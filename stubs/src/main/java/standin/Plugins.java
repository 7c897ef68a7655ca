// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The host's part for plug-ins: loading from plugin.yml, the plugin manager (listeners go to the
 * host's event bus), the registered permissions, the services manager, and per-object
 * permissions and metadata.
 */
public final class Plugins implements PluginManager {

    private final Host host;
    private final Map<String, LoadedPlugin> loaded = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final Map<Object, PermissibleBase> permissibles = new WeakHashMap<>();
    private final Map<Object, Metadata> metadata = new WeakHashMap<>();
    private final Services services = new Services();
    private final Server.Spigot spigot = new Server.Spigot();
    private volatile boolean stopping;

    Plugins(Host host) {
        this.host = host;
    }

    // --- loading ------------------------------------------------------------

    /** Loads a plug-in jar: its plugin.yml, its main class in a class loader of its own. */
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Plugins.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException(jar + " has no plugin.yml");
        return add(new LoadedPlugin(yml.openStream(), null, loader, pluginsFolder()));
    }

    /** Loads the plug-in whose plugin.yml and classes are on {@code loader}'s class path (tests). */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        InputStream yml = loader.getResourceAsStream("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml on the class path");
        return add(new LoadedPlugin(yml, null, loader, pluginsFolder()));
    }

    /**
     * Loads a stand-in plug-in (e.g. "Vault") so that other plug-ins find it; one with code of its
     * own (commands, events) has it in {@code standin.plugins.<name>}, its main class.
     */
    public JavaPlugin loadBare(String name) throws IOException, ReflectiveOperationException {
        String main = "standin.plugins." + name;
        InputStream yml = Plugins.class.getClassLoader().getResource(main.replace('.', '/') + ".class") == null ? null
                : new java.io.ByteArrayInputStream(("name: " + name + "\nmain: " + main + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return add(new LoadedPlugin(yml, name, Plugins.class.getClassLoader(), pluginsFolder()));
    }

    private JavaPlugin add(LoadedPlugin plugin) throws ReflectiveOperationException {
        String key = plugin.getName().toLowerCase(Locale.ROOT);
        if (find(key) != null) throw new IllegalStateException("A plug-in named " + plugin.getName() + " is loaded already");
        JavaPlugin created = plugin.create();
        synchronized (this) {
            loaded.put(key, plugin);
        }
        return created;
    }

    private File pluginsFolder() {
        return new File(host.root, "plugins");
    }

    private synchronized LoadedPlugin find(String name) {
        return name == null ? null : loaded.get(name.toLowerCase(Locale.ROOT));
    }

    private synchronized List<LoadedPlugin> all() {
        return new ArrayList<>(loaded.values());
    }

    /** Enables every loaded plug-in, each after the loaded ones it soft-depends on, then fires ServerLoadEvent. */
    public void enableAll() {
        List<LoadedPlugin> waiting = all();
        while (!waiting.isEmpty()) {
            LoadedPlugin next = waiting.stream()
                    .filter(p -> p.softDepend().stream().noneMatch(name -> waiting.stream().anyMatch(w -> w != p && w.getName().equalsIgnoreCase(name))))
                    .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            enablePlugin(next.plugin());
        }
        host.events.call(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
    }

    /** Marks the plug-in enabled, calls onEnable (disabling it again when that throws), then fires PluginEnableEvent. */
    public void enablePlugin(Plugin plugin) {
        LoadedPlugin state = find(plugin.getName());
        if (state == null || state.enabled) return;
        state.logger().info("Enabling " + plugin);
        for (Permission permission : state.permissions()) {
            if (getPermission(permission.getName()) == null) addPermission(permission);
        }
        state.enabled = true;
        try {
            state.plugin().onEnable();
        } catch (Throwable t) {
            state.logger().log(Level.SEVERE, "Error occurred while enabling " + plugin, t);
            disablePlugin(plugin);
            return;
        }
        if (state.enabled) host.events.call(new PluginEnableEvent(plugin));
    }

    /** Fires PluginDisableEvent, calls onDisable, then drops the plug-in's tasks, listeners and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        LoadedPlugin state = find(plugin.getName());
        if (state == null || !state.enabled) return;
        state.logger().info("Disabling " + plugin);
        host.events.call(new PluginDisableEvent(plugin));
        state.enabled = false;
        try {
            state.plugin().onDisable();
        } catch (Throwable t) {
            state.logger().log(Level.SEVERE, "Error occurred while disabling " + plugin, t);
        }
        host.scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        host.events.unregister(plugin);
    }

    /** Disables every plug-in, the last enabled first (server stop). */
    public void disableAll() {
        stopping = true;
        List<LoadedPlugin> plugins = all();
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i).plugin());
    }

    // --- Server members -----------------------------------------------------

    public PluginManager getPluginManager() {
        return this;
    }

    public ServicesManager getServicesManager() {
        return services;
    }

    public String getName() {
        return "Stand-in";
    }

    public String getMinecraftVersion() {
        return "1.21.10";
    }

    public boolean isStopping() {
        return stopping;
    }

    public Server.Spigot spigot() {
        return spigot;
    }

    // --- PluginManager ------------------------------------------------------

    @Override
    public Plugin getPlugin(String name) {
        LoadedPlugin state = find(name);
        return state == null ? null : state.plugin();
    }

    @Override
    public Plugin[] getPlugins() {
        return all().stream().map(LoadedPlugin::plugin).toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        LoadedPlugin state = find(name);
        return state != null && state.enabled;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        checkEnabled(plugin, "register listener " + listener);
        host.events.register(listener, plugin);
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        checkEnabled(plugin, "register listener " + listener);
        host.events.register(event, listener, priority, executor, plugin, ignoreCancelled);
    }

    @Override
    public void callEvent(Event event) {
        host.events.call(event);
    }

    /** Throws IllegalPluginAccessException when a disabled plug-in tries to register or schedule something. */
    void checkEnabled(Plugin plugin, String what) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to " + what + " while not enabled");
    }

    @Override
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized void addPermission(Permission permission) {
        String key = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) throw new IllegalArgumentException("The permission " + key + " is already defined!");
        permissions.put(key, permission);
    }

    /** Every registered permission. */
    public synchronized Collection<Permission> permissions() {
        return new ArrayList<>(permissions.values());
    }

    // --- per-object state ---------------------------------------------------

    /** The permissions of a player or the console, kept as long as the object lives. */
    public synchronized PermissibleBase permissible(Permissible permissible) {
        return permissibles.computeIfAbsent(permissible, o -> new PermissibleBase(permissible));
    }

    /** The metadata plug-ins set on an entity or block, kept as long as the object lives. */
    public synchronized Metadata metadata(Object object) {
        return metadata.computeIfAbsent(object, o -> new Metadata());
    }
}
