// Stand-in for Paper's org.bukkit.event.player.PlayerTeleportEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerTeleportEvent extends org.bukkit.event.Event {
}
