// Stand-in for Paper's org.bukkit.event.hanging.HangingPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player hangs an item frame or painting. */
public class HangingPlaceEvent extends HangingEvent implements Cancellable {

    private final Player player;
    private boolean cancelled;

    public HangingPlaceEvent(Hanging hanging, Player player) {
        super(hanging);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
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
