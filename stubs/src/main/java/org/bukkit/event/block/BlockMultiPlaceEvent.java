// Stand-in for Paper's org.bukkit.event.block.BlockMultiPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player places a block that fills several (a bed, a door...). */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {

    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block placedBlock, ItemStack itemInHand, Player thePlayer, boolean canBuild) {
        super(placedBlock, states.get(0), null, itemInHand, thePlayer, canBuild, null);
        this.states = states;
    }

    public List<BlockState> getReplacedBlockStates() {
        return states;
    }
}
