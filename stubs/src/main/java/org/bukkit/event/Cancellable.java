// Stand-in for Paper's org.bukkit.event.Cancellable: only the members NorsaRia calls.
package org.bukkit.event;

public interface Cancellable {
}
