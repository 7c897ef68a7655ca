// Stand-in for Paper's com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent: only the members NorsaRia calls.
package com.destroystokyo.paper.event.player;

public class PlayerLaunchProjectileEvent extends org.bukkit.event.Event {
}
