// Stand-in for Paper's org.bukkit.event.player.PlayerGameModeChangeEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerGameModeChangeEvent extends org.bukkit.event.Event {
}
