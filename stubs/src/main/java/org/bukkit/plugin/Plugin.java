// Stand-in for Paper's org.bukkit.plugin.Plugin: only the members NorsaRia calls.
package org.bukkit.plugin;

public interface Plugin {
}
