// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerInteractEvent extends org.bukkit.event.Event {
}
