// Stand-in for Paper's org.bukkit.plugin.IllegalPluginAccessException: only the members NorsaRia calls.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in tries to schedule a task or register a listener. */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
