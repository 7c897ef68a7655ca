// Stand-in for Paper's org.bukkit.event.player.PlayerItemHeldEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerItemHeldEvent extends org.bukkit.event.Event {
}
