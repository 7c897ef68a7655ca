// Stand-in for Paper's org.bukkit.event.block.SpongeAbsorbEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A sponge soaks up water. */
public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {

    private final List<BlockState> waterblocks;
    private boolean cancelled;

    public SpongeAbsorbEvent(Block block, List<BlockState> waterblocks) {
        super(block);
        this.waterblocks = waterblocks;
    }

    public List<BlockState> getBlocks() {
        return waterblocks;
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
