// Stand-in for Paper's org.bukkit.event.server.ServerEvent: only the members NorsaRia calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** An event about the server. */
public abstract class ServerEvent extends Event {

    protected ServerEvent() {
    }
}
