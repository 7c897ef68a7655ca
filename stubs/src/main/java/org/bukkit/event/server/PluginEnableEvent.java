// Stand-in for Paper's org.bukkit.event.server.PluginEnableEvent: only the members NorsaRia calls.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** A plug-in has been enabled. */
public class PluginEnableEvent extends PluginEvent {

    public PluginEnableEvent(Plugin plugin) {
        super(plugin);
    }
}
