// Stand-in for Paper's org.bukkit.event.player.PlayerTakeLecternBookEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerTakeLecternBookEvent extends org.bukkit.event.Event {
}
