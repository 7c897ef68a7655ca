// Stand-in for Paper's org.bukkit.event.server.PluginEvent: only the members NorsaRia calls.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** An event about a plug-in. */
public abstract class PluginEvent extends ServerEvent {

    private final Plugin plugin;

    protected PluginEvent(Plugin plugin) {
        super();
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
