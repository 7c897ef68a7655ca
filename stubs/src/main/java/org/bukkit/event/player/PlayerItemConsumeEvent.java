// Stand-in for Paper's org.bukkit.event.player.PlayerItemConsumeEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerItemConsumeEvent extends org.bukkit.event.Event {
}
