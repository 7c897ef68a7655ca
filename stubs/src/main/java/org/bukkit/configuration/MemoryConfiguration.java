// Stand-in for Paper's org.bukkit.configuration.MemoryConfiguration: only the members NorsaRia calls.
package org.bukkit.configuration;

public class MemoryConfiguration {
}
