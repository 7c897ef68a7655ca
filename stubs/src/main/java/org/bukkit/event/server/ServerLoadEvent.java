// Stand-in for Paper's org.bukkit.event.server.ServerLoadEvent: only the members NorsaRia calls.
package org.bukkit.event.server;

/** The server has finished starting or reloading. */
public class ServerLoadEvent extends ServerEvent {

    private final LoadType type;

    public ServerLoadEvent(LoadType type) {
        super();
        this.type = type;
    }

    public LoadType getType() {
        return type;
    }

    public enum LoadType {
        STARTUP, RELOAD
    }
}
