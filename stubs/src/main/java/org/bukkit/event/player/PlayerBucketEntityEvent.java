// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

public class PlayerBucketEntityEvent extends org.bukkit.event.Event {
}
