// Stand-in for Paper's org.bukkit.plugin.RegisteredServiceProvider: only the members NorsaRia calls.
package org.bukkit.plugin;

public class RegisteredServiceProvider {
}
