// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player places a block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final BlockState replacedBlockState;
    private final ItemStack itemInHand;
    private final Player thePlayer;
    private final boolean canBuild;
    private boolean cancelled;

    /** The plug-in builds one with this signature; nothing reads {@code placedAgainst} or {@code hand}. */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        // Unlike Paper's event, which keeps placedAgainst and hand and returns them from
        // getBlockAgainst and getHand, this stub stores neither argument.
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.itemInHand = itemInHand;
        this.thePlayer = thePlayer;
        this.canBuild = canBuild;
    }

    public BlockState getBlockReplacedState() {
        return replacedBlockState;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return thePlayer;
    }

    public boolean canBuild() {
        return canBuild;
    }

    public Block getBlockPlaced() {
        return getBlock();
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
