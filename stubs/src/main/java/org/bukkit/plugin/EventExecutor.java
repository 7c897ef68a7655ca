// Stand-in for Paper's org.bukkit.plugin.EventExecutor: only the members NorsaRia calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Calls a listener for an event, for listeners registered without {@code @EventHandler} methods. */
@FunctionalInterface
public interface EventExecutor {

    void execute(Listener listener, Event event);
}
