// Stand-in for Paper's org.bukkit.event.HandlerList: only the members NorsaRia calls.
package org.bukkit.event;

import standin.Host;

/** The handlers of events; here only the way to drop a listener's handlers. */
public final class HandlerList {

    public HandlerList() {
    }

    /** Removes every handler of {@code listener}. */
    public static void unregisterAll(Listener listener) {
        Host.current().events.unregister(listener);
    }
}
