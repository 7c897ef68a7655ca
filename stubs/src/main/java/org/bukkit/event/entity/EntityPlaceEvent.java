// Stand-in for Paper's org.bukkit.event.entity.EntityPlaceEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player places an entity (a boat, a minecart, an armour stand...). */
public class EntityPlaceEvent extends EntityEvent implements Cancellable {

    private final Player player;
    private final Block block;
    private boolean cancelled;

    public EntityPlaceEvent(Entity entity, Player player, Block block) {
        super(entity);
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() {
        return player;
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
