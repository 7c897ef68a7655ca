// Stand-in for Paper's org.bukkit.event.block.BlockDamageEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player starts to dig a block. */
public class BlockDamageEvent extends BlockEvent implements Cancellable {

    private final Player player;
    private final BlockFace blockFace;
    private boolean cancelled;

    public BlockDamageEvent(Player player, Block block, BlockFace blockFace) {
        super(block);
        this.player = player;
        this.blockFace = blockFace;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockFace getBlockFace() {
        return blockFace;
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
