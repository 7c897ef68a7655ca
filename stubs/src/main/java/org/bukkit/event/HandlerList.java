// Stand-in for Paper's org.bukkit.event.HandlerList: only the members NorsaRia calls.
package org.bukkit.event;

public class HandlerList {
}
