// Stand-in for Paper's org.bukkit.plugin.IllegalPluginAccessException: only the members NorsaRia calls.
package org.bukkit.plugin;

public class IllegalPluginAccessException {
}
