// Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerJoinEvent extends org.bukkit.event.Event {
}
