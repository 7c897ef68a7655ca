// Stand-in for Paper's org.bukkit.event.player.PlayerItemHeldEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player selects another hotbar slot. */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {

    private final int newSlot;
    private boolean cancelled;

    public PlayerItemHeldEvent(Player who, int newSlot) {
        super(who);
        this.newSlot = newSlot;
    }

    public int getNewSlot() {
        return newSlot;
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
