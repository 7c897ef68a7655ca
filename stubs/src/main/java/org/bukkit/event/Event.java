// Stand-in for Paper's org.bukkit.event.Event: only the members NorsaRia calls.
package org.bukkit.event;

import standin.Host;

/** Something that happened on the server; listeners get it through the host's event bus. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** Fires this event to every listener; false when one of them cancelled it. */
    public boolean callEvent() {
        Host.current().events.call(this);
        return !(this instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    /** A listener's decision on part of an event. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
