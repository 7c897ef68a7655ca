// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEmptyEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerBucketEmptyEvent extends org.bukkit.event.Event {
}
