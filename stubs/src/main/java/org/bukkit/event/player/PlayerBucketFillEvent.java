// Stand-in for Paper's org.bukkit.event.player.PlayerBucketFillEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A player fills a bucket. */
public class PlayerBucketFillEvent extends PlayerBucketEvent {

    public PlayerBucketFillEvent(Player who, Block block, Block blockClicked) {
        super(who, block, blockClicked);
    }
}
