// Stand-in for Paper's org.bukkit.event.inventory.FurnaceBurnEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

/** A furnace starts burning a fuel item. */
public class FurnaceBurnEvent extends BlockEvent implements Cancellable {

    private final ItemStack fuel;
    private boolean cancelled;

    public FurnaceBurnEvent(Block furnace, ItemStack fuel) {
        super(furnace);
        this.fuel = fuel;
    }

    public ItemStack getFuel() {
        return fuel;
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
