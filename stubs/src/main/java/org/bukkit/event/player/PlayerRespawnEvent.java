// Stand-in for Paper's org.bukkit.event.player.PlayerRespawnEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerRespawnEvent extends org.bukkit.event.Event {
}
