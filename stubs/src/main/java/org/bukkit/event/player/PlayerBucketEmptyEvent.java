// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEmptyEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A player empties a bucket. */
public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    public PlayerBucketEmptyEvent(Player who, Block block, Block blockClicked) {
        super(who, block, blockClicked);
    }
}
