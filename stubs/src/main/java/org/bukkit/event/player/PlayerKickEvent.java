// Stand-in for Paper's org.bukkit.event.player.PlayerKickEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerKickEvent extends org.bukkit.event.Event {
}
