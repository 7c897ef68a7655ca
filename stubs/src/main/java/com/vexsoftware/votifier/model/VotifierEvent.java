// Stand-in for NuVotifier's com.vexsoftware.votifier.model.VotifierEvent: only the members NorsaRia calls.
package com.vexsoftware.votifier.model;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a vote arrives. */
public final class VotifierEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Vote vote;

    public VotifierEvent(Vote vote) {
        this.vote = vote;
    }

    public Vote getVote() {
        return vote;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
