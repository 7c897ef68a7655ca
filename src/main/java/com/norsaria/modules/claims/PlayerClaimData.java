/*
 * Mutable per-player record keyed by a fixed UUID; the claim list reads its blocks field as the
 * player's total claim blocks.
 */
package com.norsaria.modules.claims;

import java.util.UUID;

final class PlayerClaimData {
    final UUID uuid;
    String name;
    long blocks;
    long lastSeen;

    double partial;
    boolean hasLast;
    int lastX;
    int lastY;
    int lastZ;
    float lastYaw;

    PlayerClaimData(UUID uuid, String name, long blocks, long lastSeen) {
        this.uuid = uuid;
        this.name = name;
        this.blocks = blocks;
        this.lastSeen = lastSeen;
    }
}
