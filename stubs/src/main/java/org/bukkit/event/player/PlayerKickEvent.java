// Stand-in for Paper's org.bukkit.event.player.PlayerKickEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player is about to be kicked. */
public class PlayerKickEvent extends PlayerEvent implements Cancellable {

    /**
     * Final here, so a listener cannot change the kick reason, unlike Paper, where
     * reason(Component) replaces it.
     */
    private final Component reason;
    private boolean cancelled;

    public PlayerKickEvent(Player who, Component reason) {
        super(who);
        this.reason = reason;
    }

    public Component reason() {
        return reason;
    }

    public enum Cause {
        PLUGIN, WHITELIST, BANNED, IP_BANNED, KICK_COMMAND, FLYING_PLAYER,
        FLYING_VEHICLE, TIMEOUT, IDLING, INVALID_PAYLOAD, RESTART_COMMAND, SELF_INTERACTION,
        DUPLICATE_LOGIN, RESOURCE_PACK_REJECTION, UNKNOWN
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
