// Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerQuitEvent extends org.bukkit.event.Event {
}
