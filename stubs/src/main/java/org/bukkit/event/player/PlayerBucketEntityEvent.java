// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player catches a mob (a fish, an axolotl...) in a bucket. */
public class PlayerBucketEntityEvent extends PlayerEvent implements Cancellable {

    private final Entity entity;
    private boolean cancelled;

    public PlayerBucketEntityEvent(Player who, Entity entity) {
        super(who);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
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
