// Stand-in for Paper's org.bukkit.event.EventHandler: only the members NorsaRia calls.
package org.bukkit.event;

public @interface EventHandler {
}
