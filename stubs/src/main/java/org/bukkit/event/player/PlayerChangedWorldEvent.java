// Stand-in for Paper's org.bukkit.event.player.PlayerChangedWorldEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerChangedWorldEvent extends org.bukkit.event.Event {
}
