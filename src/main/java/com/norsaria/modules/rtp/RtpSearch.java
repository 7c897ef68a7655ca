/*
 * Holds one search: fixed facts (player, world settings, forced flag, requesting admin, amount
 * paid for refund) and mutable attempts, running and cancelled state that RtpModule reads to route
 * callbacks, refunds and the animation.
 */
package com.norsaria.modules.rtp;

import java.util.UUID;

/** One in-flight (or queued) random-teleport search. */
final class RtpSearch {
    final UUID player;
    final String playerName;
    final RtpWorld settings;
    final boolean forced;
    final UUID requester;
    final double paid;
    int attempts;
    boolean running;
    boolean cancelled;
    long startedAt;

    RtpSearch(UUID player, String playerName, RtpWorld settings, boolean forced, UUID requester, double paid) {
        this.player = player;
        this.playerName = playerName;
        this.settings = settings;
        this.forced = forced;
        this.requester = requester;
        this.paid = paid;
    }
}
