// Stand-in for Paper's org.bukkit.event.hanging.HangingPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player hangs an item frame or painting. */
public class HangingPlaceEvent extends HangingEvent implements Cancellable {

    private final Player player;
    private final Block block;
    private boolean cancelled;

    public HangingPlaceEvent(Hanging hanging, Player player, Block block) {
        super(hanging);
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlock() {
        return block;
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
