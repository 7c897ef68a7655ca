// Stand-in for Paper's org.bukkit.event.EventPriority: only the members NorsaRia calls.
package org.bukkit.event;

public enum EventPriority {
}
