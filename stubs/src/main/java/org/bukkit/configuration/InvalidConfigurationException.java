// Stand-in for Paper's org.bukkit.configuration.InvalidConfigurationException: only the members NorsaRia calls.
package org.bukkit.configuration;

public class InvalidConfigurationException {
}
