// Stand-in for Paper's org.bukkit.event.Listener: only the members NorsaRia calls.
package org.bukkit.event;

public interface Listener {
}
