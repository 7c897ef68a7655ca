// Stand-in for Paper's io.papermc.paper.event.player.PrePlayerAttackEntityEvent: only the members NorsaRia calls.
package io.papermc.paper.event.player;

public class PrePlayerAttackEntityEvent extends org.bukkit.event.Event {
}
