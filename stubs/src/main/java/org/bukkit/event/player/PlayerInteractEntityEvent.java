// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerInteractEntityEvent extends org.bukkit.event.Event {
}
