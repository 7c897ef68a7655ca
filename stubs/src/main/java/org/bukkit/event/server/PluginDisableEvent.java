// Stand-in for Paper's org.bukkit.event.server.PluginDisableEvent: only the members NorsaRia calls.
package org.bukkit.event.server;

public class PluginDisableEvent extends org.bukkit.event.Event {
}
