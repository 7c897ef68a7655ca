// Stand-in for Paper's org.bukkit.event.player.PlayerCommandPreprocessEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerCommandPreprocessEvent extends org.bukkit.event.Event {
}
