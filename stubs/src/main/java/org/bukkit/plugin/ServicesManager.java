// Stand-in for Paper's org.bukkit.plugin.ServicesManager: only the members NorsaRia calls.
package org.bukkit.plugin;

public interface ServicesManager {
}
