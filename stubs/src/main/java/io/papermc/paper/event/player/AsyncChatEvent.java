// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent: only the members NorsaRia calls.
package io.papermc.paper.event.player;

public class AsyncChatEvent extends org.bukkit.event.Event {
}
