// Stand-in for Paper's org.bukkit.event.entity.EntityInteractEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity that is not a player triggers a block (a pressure plate, farmland...). */
public class EntityInteractEvent extends EntityEvent implements Cancellable {

    private final Block block;
    private boolean cancelled;

    public EntityInteractEvent(Entity entity, Block block) {
        super(entity);
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
