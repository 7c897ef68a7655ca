// Stand-in for Paper's org.bukkit.configuration.serialization.ConfigurationSerializable: only the members NorsaRia calls.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * A value that a configuration can save: it is written as {@link #serialize()} plus the key
 * {@code ==} naming its class, and read back through the class's static {@code deserialize(Map)}
 * or {@code valueOf(Map)}, or a constructor taking the map.
 */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
