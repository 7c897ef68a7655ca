// Stand-in for Paper's org.bukkit.event.world.StructureGrowEvent: only the members NorsaRia calls.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A sapling or mushroom grows into {@code getBlocks()}. */
public class StructureGrowEvent extends WorldEvent implements Cancellable {

    private final Location location;
    private final Player player;
    private final List<BlockState> blocks;
    private boolean cancelled;

    /**
     * Unlike Bukkit's constructor, this one takes no tree species or bone-meal flag, so neither
     * can be read.
     */
    public StructureGrowEvent(Location location, Player player, List<BlockState> blocks) {
        super(location.getWorld());
        this.location = location;
        this.player = player;
        this.blocks = blocks;
    }

    public Location getLocation() {
        return location;
    }

    public Player getPlayer() {
        return player;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
