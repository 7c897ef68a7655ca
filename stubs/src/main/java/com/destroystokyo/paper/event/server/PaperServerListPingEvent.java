// Stand-in for Paper's com.destroystokyo.paper.event.server.PaperServerListPingEvent: only the members NorsaRia calls.
package com.destroystokyo.paper.event.server;

public class PaperServerListPingEvent extends org.bukkit.event.Event {
}
