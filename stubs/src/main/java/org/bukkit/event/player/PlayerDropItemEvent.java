// Stand-in for Paper's org.bukkit.event.player.PlayerDropItemEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerDropItemEvent extends org.bukkit.event.Event {
}
