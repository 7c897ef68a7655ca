// Stand-in for Paper's org.bukkit.event.block.BlockDispenseEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A dispenser or dropper shoots an item. */
public class BlockDispenseEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockDispenseEvent(Block block) {
        super(block);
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
