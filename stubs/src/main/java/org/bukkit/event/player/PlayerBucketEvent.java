// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player uses a bucket; {@code getBlock()} is the block the liquid goes to or comes from. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block block;
    private final Block blockClicked;
    private boolean cancelled;

    protected PlayerBucketEvent(Player who, Block block, Block blockClicked) {
        super(who);
        this.block = block;
        this.blockClicked = blockClicked;
    }

    public Block getBlock() {
        return block;
    }

    public Block getBlockClicked() {
        return blockClicked;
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
