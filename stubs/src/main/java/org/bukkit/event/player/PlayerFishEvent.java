// Stand-in for Paper's org.bukkit.event.player.PlayerFishEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerFishEvent extends org.bukkit.event.Event {
}
