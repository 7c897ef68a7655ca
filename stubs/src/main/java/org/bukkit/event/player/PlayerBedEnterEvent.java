// Stand-in for Paper's org.bukkit.event.player.PlayerBedEnterEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerBedEnterEvent extends org.bukkit.event.Event {
}
