// Stand-in for Paper's org.bukkit.event.player.PlayerBucketFillEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerBucketFillEvent extends org.bukkit.event.Event {
}
