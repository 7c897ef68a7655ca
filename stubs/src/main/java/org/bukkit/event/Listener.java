// Stand-in for Paper's org.bukkit.event.Listener: only the members NorsaRia calls.
package org.bukkit.event;

/** An object holding {@link EventHandler} methods. */
public interface Listener {
}
