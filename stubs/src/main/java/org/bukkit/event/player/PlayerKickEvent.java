// Stand-in for Paper's org.bukkit.event.player.PlayerKickEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player is about to be kicked. */
public class PlayerKickEvent extends PlayerEvent implements Cancellable {

    private Component reason;
    private Component leaveMessage;
    private final Cause cause;
    private boolean cancelled;

    public PlayerKickEvent(Player who, Component reason, Component leaveMessage, Cause cause) {
        super(who);
        this.reason = reason;
        this.leaveMessage = leaveMessage;
        this.cause = cause;
    }

    public Component reason() {
        return reason;
    }

    public void reason(Component reason) {
        this.reason = reason;
    }

    public Component leaveMessage() {
        return leaveMessage;
    }

    public void leaveMessage(Component leaveMessage) {
        this.leaveMessage = leaveMessage;
    }

    public Cause getCause() {
        return cause;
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
