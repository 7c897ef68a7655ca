// Stand-in for Paper's org.bukkit.event.hanging.HangingEvent: only the members NorsaRia calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

/** An event about an item frame or a painting. */
public abstract class HangingEvent extends Event {

    private final Hanging painting;

    protected HangingEvent(Hanging painting) {
        this.painting = painting;
    }

    public Hanging getEntity() {
        return painting;
    }
}
