// Stand-in for Paper's org.bukkit.event.player.PlayerEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about one player. */
public abstract class PlayerEvent extends Event {

    private final Player who;

    protected PlayerEvent(Player who) {
        this.who = who;
    }

    protected PlayerEvent(Player who, boolean async) {
        super(async);
        this.who = who;
    }

    public final Player getPlayer() {
        return who;
    }
}
