// Stand-in for Paper's org.bukkit.plugin.ServicePriority: only the members NorsaRia calls.
package org.bukkit.plugin;

public enum ServicePriority {
}
