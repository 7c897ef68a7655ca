// Stand-in for Paper's org.bukkit.event.player.PlayerShearEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerShearEntityEvent extends org.bukkit.event.Event {
}
