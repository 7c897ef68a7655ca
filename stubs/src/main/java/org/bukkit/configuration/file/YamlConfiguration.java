// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: only the members NorsaRia calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML, written in block style with keys in their order. */
public class YamlConfiguration extends FileConfiguration {

    /**
     * Load failures are logged under this logger of its own, whereas Bukkit's loadConfiguration
     * logs them to the server logger.
     */
    private static final Logger LOG = Logger.getLogger("standin");

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        // Indent 2 and width 80 are fixed in this stub, whereas Bukkit reads them from
        // options().indent() and options().width(), whose defaults are these values.
        dumper.setIndent(2);
        dumper.setWidth(80);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dumper), dumper);
        String dump = yaml.dump(toYaml(this));
        if (dump.equals("{}\n")) dump = "";
        StringBuilder out = new StringBuilder();
        List<String> header = options().getHeader();
        if (!header.isEmpty()) {
            for (String line : header) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            out.append('\n');
        }
        return out.append(dump).toString();
    }

    /** Replaces the contents with the YAML text; its leading comment lines become the header. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        Object input;
        try {
            input = new Yaml(new SafeConstructor(loader)).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        List<String> header = new ArrayList<>();
        // Only the leading lines that start with # are kept, and they become the header. Every
        // other comment is lost on the next save in this stub, unlike Bukkit, which by default
        // also parses and writes back comments on keys.
        for (String line : contents.split("\r?\n", -1)) {
            if (!line.startsWith("#")) break;
            header.add(line.startsWith("# ") ? line.substring(2) : line.substring(1));
        }
        options().setHeader(header);
        try {
            if (input != null) fill(this, (Map<?, ?>) input);
        } catch (IllegalArgumentException e) {
            throw new InvalidConfigurationException("Could not read a serialized value", e);
        }
    }

    /** Loads the file; a missing file gives an empty configuration, an unreadable one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Loads the text of the reader; an unreadable text is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** Nested maps become sections; maps written from serializable values become those values. */
    private static void fill(ConfigurationSection section, Map<?, ?> input) {
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested && !nested.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                fill(section.createSection(key), nested);
            } else {
                section.set(key, fromYaml(value));
            }
        }
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> result = new LinkedHashMap<>();
            m.forEach((k, v) -> result.put(String.valueOf(k), fromYaml(v)));
            return result.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(result) : result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (Object o : list) result.add(fromYaml(o));
            return result;
        }
        return value;
    }

    /** Sections and serializable values as the plain maps SnakeYAML writes. */
    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            section.getValues(false).forEach((k, v) -> result.put(k, toYaml(v)));
            return result;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> result = new LinkedHashMap<>();
            // The == entry is always the full class name here, whereas Bukkit writes the class's
            // registered alias, which @SerializableAs can make differ from that name.
            result.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, serializable.getClass().getName());
            serializable.serialize().forEach((k, v) -> result.put(k, toYaml(v)));
            return result;
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> result = new LinkedHashMap<>();
            m.forEach((k, v) -> result.put(k, toYaml(v)));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (Object o : list) result.add(toYaml(o));
            return result;
        }
        return value;
    }
}
