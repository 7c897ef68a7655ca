// Stand-in for Paper's org.bukkit.event.Event: only the members NorsaRia calls.
package org.bukkit.event;

public abstract class Event {
}
