// Stand-in for Paper's org.bukkit.event.player.PlayerInteractAtEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerInteractAtEntityEvent extends org.bukkit.event.Event {
}
