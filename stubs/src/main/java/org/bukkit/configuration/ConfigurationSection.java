// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: only the members NorsaRia calls.
package org.bukkit.configuration;

public interface ConfigurationSection {
}
