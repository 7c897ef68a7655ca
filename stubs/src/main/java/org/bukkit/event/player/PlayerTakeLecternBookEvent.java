// Stand-in for Paper's org.bukkit.event.player.PlayerTakeLecternBookEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player takes the book from a lectern. */
public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {

    private final BlockState lectern;
    private boolean cancelled;

    public PlayerTakeLecternBookEvent(Player who, BlockState lectern) {
        super(who);
        this.lectern = lectern;
    }

    public BlockState getLectern() {
        return lectern;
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
