package com.norsaria.modules.tpa;

import java.util.UUID;

/**
 * One pending request.
 *
 * @param sender     who asked
 * @param senderName their name, kept for messages
 * @param target     who was asked
 * @param targetName their name
 * @param type       tpa or tpahere
 * @param created    when it was sent
 * @param expires    when it lapses
 */
record TpaRequest(UUID sender, String senderName, UUID target, String targetName, Type type, long created,
                  long expires) {

    enum Type {
        TPA,
        HERE
    }

    /**
     * A request counts as expired at exactly its expiry millisecond.
     */
    boolean expired(long now) {
        return now >= expires;
    }

    /**
     * Rounds up to whole seconds: 1001 ms left gives 2, 1000 gives 1, and anything past expiry
     * gives 0.
     */
    long secondsLeft() {
        return Math.max(0L, (expires - System.currentTimeMillis() + 999L) / 1000L);
    }
}
