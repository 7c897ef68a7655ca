// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: only the members NorsaRia calls.
package org.bukkit.plugin.java;

public abstract class JavaPlugin {
}
