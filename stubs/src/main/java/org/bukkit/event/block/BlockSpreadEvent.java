// Stand-in for Paper's org.bukkit.event.block.BlockSpreadEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/** A block spreads from {@code source} (fire, grass, sculk...). */
public class BlockSpreadEvent extends BlockFormEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Block source;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block, newState);
        this.source = source;
    }

    public Block getSource() {
        return source;
    }

    /** Its own handler list: BlockFormEvent handlers do not get this event. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
