// Stand-in for Paper's org.bukkit.event.server.ServerLoadEvent: only the members NorsaRia calls.
package org.bukkit.event.server;

public class ServerLoadEvent extends org.bukkit.event.Event {
}
