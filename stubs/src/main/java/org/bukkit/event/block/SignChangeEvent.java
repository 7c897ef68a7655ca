// Stand-in for Paper's org.bukkit.event.block.SignChangeEvent: only the members NorsaRia calls.
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player edits a sign; {@code lines()} can be changed. */
public class SignChangeEvent extends BlockEvent implements Cancellable {

    private final Player thePlayer;
    private final List<Component> lines;
    private boolean cancelled;

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> lines) {
        super(theBlock);
        this.thePlayer = thePlayer;
        this.lines = lines;
    }

    public Player getPlayer() {
        return thePlayer;
    }

    public List<Component> lines() {
        return lines;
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
