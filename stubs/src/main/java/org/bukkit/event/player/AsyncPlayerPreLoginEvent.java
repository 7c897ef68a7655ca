// Stand-in for Paper's org.bukkit.event.player.AsyncPlayerPreLoginEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class AsyncPlayerPreLoginEvent extends org.bukkit.event.Event {
}
