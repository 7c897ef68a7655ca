// Stand-in for Paper's org.bukkit.event.player.PlayerMoveEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerMoveEvent extends org.bukkit.event.Event {
}
