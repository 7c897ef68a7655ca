// Stand-in for Paper's org.bukkit.event.Cancellable: only the members NorsaRia calls.
package org.bukkit.event;

/** An event that a listener can cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
