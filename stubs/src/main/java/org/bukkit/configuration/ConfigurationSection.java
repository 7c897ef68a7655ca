// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: only the members NorsaRia calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a configuration: values by dotted path ({@code a.b.c}), nested sections, and a
 * fall-back to the root's defaults for every read without its own default.
 */
public interface ConfigurationSection {

    /** The keys in insertion order; with {@code deep}, the paths of every nested value too. */
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    /** With {@code ignoreDefault}, only a value of this configuration itself counts. */
    boolean contains(String path, boolean ignoreDefault);

    String getCurrentPath();

    String getName();

    MemoryConfiguration getRoot();

    ConfigurationSection getParent();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value, creating the sections on the way; null removes it. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    List<Map<?, ?>> getMapList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getDefaultSection();
}
