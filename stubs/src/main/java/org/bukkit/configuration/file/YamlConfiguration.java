// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: only the members NorsaRia calls.
package org.bukkit.configuration.file;

public class YamlConfiguration {
}
