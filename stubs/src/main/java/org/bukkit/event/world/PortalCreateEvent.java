// Stand-in for Paper's org.bukkit.event.world.PortalCreateEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

public class PortalCreateEvent extends org.bukkit.event.Event {
}
