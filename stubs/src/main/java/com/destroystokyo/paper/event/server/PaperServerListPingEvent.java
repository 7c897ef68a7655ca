// Stand-in for Paper's com.destroystokyo.paper.event.server.PaperServerListPingEvent: only the members NorsaRia calls.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Cancellable;
import org.bukkit.event.server.ServerEvent;

/** The server list asks for the server's status. */
public class PaperServerListPingEvent extends ServerEvent implements Cancellable {

    private Component motd;
    /**
     * Final here, so the count is fixed at construction, whereas Paper's event lets listeners
     * change it with setNumPlayers.
     */
    private final int numPlayers;
    private int maxPlayers;
    private final List<ListedPlayerInfo> listedPlayers = new ArrayList<>();
    private boolean cancelled;

    public PaperServerListPingEvent(Component motd, int numPlayers, int maxPlayers) {
        super();
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public Component motd() {
        return motd;
    }

    public void motd(Component motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public List<ListedPlayerInfo> getListedPlayers() {
        return listedPlayers;
    }

    /** One name in the hover list of the server list. */
    public record ListedPlayerInfo(String name, UUID id) {
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
