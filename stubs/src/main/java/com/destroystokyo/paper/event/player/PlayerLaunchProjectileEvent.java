// Stand-in for Paper's com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent: only the members NorsaRia calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A player throws or shoots a projectile from an item. */
public class PlayerLaunchProjectileEvent extends PlayerEvent implements Cancellable {

    private final Projectile projectile;
    private boolean shouldConsume = true;
    private boolean cancelled;

    /**
     * Paper's constructor also takes the launched item stack; this one takes only the shooter and
     * the projectile.
     */
    public PlayerLaunchProjectileEvent(Player shooter, Projectile projectile) {
        super(shooter);
        this.projectile = projectile;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    public boolean shouldConsume() {
        return shouldConsume;
    }

    public void setShouldConsume(boolean shouldConsume) {
        this.shouldConsume = shouldConsume;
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
