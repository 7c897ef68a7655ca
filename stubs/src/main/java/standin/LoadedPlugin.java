// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * What the host knows of one plug-in: its plugin.yml, data folder, class loader, logger and
 * whether it is enabled. {@link JavaPlugin} reads its own state from here.
 */
public final class LoadedPlugin implements PluginMeta {

    private static final ThreadLocal<LoadedPlugin> CONSTRUCTING = new ThreadLocal<>();

    private final String name;
    private final String version;
    private final List<String> authors;
    private final String main;
    private final List<String> softDepend;
    private final List<Permission> permissions = new ArrayList<>();
    private final ClassLoader loader;
    private final File dataFolder;
    private final Logger logger;
    volatile boolean enabled;
    JavaPlugin plugin;

    /** Reads a plugin.yml (a null stream stands for a stand-in plug-in with no code, named {@code fallbackName}). */
    @SuppressWarnings("unchecked")
    LoadedPlugin(InputStream pluginYml, String fallbackName, ClassLoader loader, File pluginsFolder) throws IOException {
        Map<String, Object> yml = Map.of();
        if (pluginYml != null) {
            try (pluginYml) {
                Object loaded = new Yaml().load(pluginYml);
                if (loaded instanceof Map<?, ?> map) yml = (Map<String, Object>) map;
            }
        }
        this.name = String.valueOf(yml.getOrDefault("name", fallbackName));
        this.version = String.valueOf(yml.getOrDefault("version", "1.0"));
        this.main = (String) yml.get("main");
        List<String> who = new ArrayList<>();
        if (yml.get("author") != null) who.add(String.valueOf(yml.get("author")));
        who.addAll(strings(yml.get("authors")));
        this.authors = List.copyOf(who);
        this.softDepend = strings(yml.get("softdepend"));
        if (yml.get("permissions") instanceof Map<?, ?> nodes) {
            nodes.forEach((node, spec) -> permissions.add(permission(String.valueOf(node), spec)));
        }
        this.loader = loader;
        this.dataFolder = new File(pluginsFolder, name);
        this.logger = plainLogger(name);
    }

    /** A {@code permissions:} entry: {@code default} (true, false, op, not op) and {@code children} (a map or a list). */
    private static Permission permission(String node, Object spec) {
        Map<?, ?> map = spec instanceof Map<?, ?> m ? m : Map.of();
        String def = String.valueOf(map.get("default")).toLowerCase(Locale.ROOT).replaceAll("[ _]", "");
        Permission permission = new Permission(node, switch (def) {
            case "true" -> PermissionDefault.TRUE;
            case "false" -> PermissionDefault.FALSE;
            case "notop", "!op" -> PermissionDefault.NOT_OP;
            default -> PermissionDefault.OP;
        });
        if (map.get("children") instanceof Map<?, ?> children) {
            children.forEach((child, value) -> permission.getChildren().put(String.valueOf(child), !Boolean.FALSE.equals(value)));
        } else {
            strings(map.get("children")).forEach(child -> permission.getChildren().put(child, true));
        }
        return permission;
    }

    private static List<String> strings(Object value) {
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return value == null ? List.of() : List.of(String.valueOf(value));
    }

    /** A logger that prints {@code [Name] message} (and any stack trace) to standard out. */
    private static Logger plainLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String message = new java.util.logging.SimpleFormatter().formatMessage(record);
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                StringBuilder line = new StringBuilder("[" + name + "] " + level + message);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                System.out.println(line);
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Creates the main class (a plain {@link JavaPlugin} for a plug-in with no code). */
    JavaPlugin create() throws ReflectiveOperationException {
        CONSTRUCTING.set(this);
        try {
            plugin = main == null ? new JavaPlugin() {} : (JavaPlugin) Class.forName(main, true, loader)
                    .getDeclaredConstructor().newInstance();
        } finally {
            CONSTRUCTING.remove();
        }
        return plugin;
    }

    /** The plug-in being created on this thread; {@link JavaPlugin}'s constructor takes it. */
    public static LoadedPlugin constructing() {
        LoadedPlugin loading = CONSTRUCTING.get();
        if (loading == null) throw new IllegalStateException("A JavaPlugin is created by the host (Host.start or Plugins.load), not with new");
        return loading;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public List<String> getAuthors() {
        return authors;
    }

    public List<String> softDepend() {
        return softDepend;
    }

    /** The permissions plugin.yml declares. */
    public List<Permission> permissions() {
        return permissions;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public Logger logger() {
        return logger;
    }

    public boolean enabled() {
        return enabled;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** A file of the plug-in's jar (or class path), read afresh, or null. */
    public InputStream resource(String path) {
        URL url = loader == null ? null : loader.getResource(path);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
