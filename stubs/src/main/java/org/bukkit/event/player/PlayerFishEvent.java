// Stand-in for Paper's org.bukkit.event.player.PlayerFishEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player fishes; {@code getCaught()} is what was hooked, if anything. */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {

    private final Entity caught;
    private final State state;
    private boolean cancelled;

    public PlayerFishEvent(Player who, Entity caught, State state) {
        super(who);
        this.caught = caught;
        this.state = state;
    }

    public Entity getCaught() {
        return caught;
    }

    public State getState() {
        return state;
    }

    public enum State {
        FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN,
        BITE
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
