// Stand-in for Paper's org.bukkit.event.EventPriority: only the members NorsaRia calls.
package org.bukkit.event;

/** The order in which handlers run, first to last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
