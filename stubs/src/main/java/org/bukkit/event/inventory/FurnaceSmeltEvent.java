// Stand-in for Paper's org.bukkit.event.inventory.FurnaceSmeltEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

/** A furnace finishes cooking {@code getSource()}. */
public class FurnaceSmeltEvent extends BlockEvent implements Cancellable {

    private final ItemStack source;
    private boolean cancelled;

    public FurnaceSmeltEvent(Block furnace, ItemStack source) {
        super(furnace);
        this.source = source;
    }

    public ItemStack getSource() {
        return source;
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
