// Stand-in for Paper's org.bukkit.plugin.PluginManager: only the members NorsaRia calls.
package org.bukkit.plugin;

public interface PluginManager {
}
