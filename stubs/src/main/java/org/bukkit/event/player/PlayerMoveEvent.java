// Stand-in for Paper's org.bukkit.event.player.PlayerMoveEvent: only the members NorsaRia calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player moves from {@code getFrom()} to {@code getTo()}. */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private final Location from;
    private Location to;
    private boolean cancelled;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }

    /** Whether the player entered another block (or world). */
    public boolean hasChangedBlock() {
        return to != null && (from.getWorld() != to.getWorld() || from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ());
    }

    public boolean hasChangedOrientation() {
        return to != null && (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch());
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
