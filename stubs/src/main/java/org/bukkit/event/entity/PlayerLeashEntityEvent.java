// Stand-in for Paper's org.bukkit.event.entity.PlayerLeashEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player leashes an entity. */
public class PlayerLeashEntityEvent extends Event implements Cancellable {

    private final Entity entity;
    private final Player leasher;
    private boolean cancelled;

    public PlayerLeashEntityEvent(Entity entity, Player leasher) {
        this.entity = entity;
        this.leasher = leasher;
    }

    public Entity getEntity() {
        return entity;
    }

    public Player getPlayer() {
        return leasher;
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
