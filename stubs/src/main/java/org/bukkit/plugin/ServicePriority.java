// Stand-in for Paper's org.bukkit.plugin.ServicePriority: only the members NorsaRia calls.
package org.bukkit.plugin;

/** The rank of a service provider; the highest registered one is handed out. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
