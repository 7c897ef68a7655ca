// Stand-in for Paper's org.bukkit.event.server.PluginEnableEvent: only the members NorsaRia calls.
package org.bukkit.event.server;

public class PluginEnableEvent extends org.bukkit.event.Event {
}
