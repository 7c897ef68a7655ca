// Stand-in for Paper's org.bukkit.event.server.PluginDisableEvent: only the members NorsaRia calls.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** A plug-in is being disabled. */
public class PluginDisableEvent extends PluginEvent {

    public PluginDisableEvent(Plugin plugin) {
        super(plugin);
    }
}
