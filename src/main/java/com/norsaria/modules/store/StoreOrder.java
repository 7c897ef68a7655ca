package com.norsaria.modules.store;

import java.util.List;
import java.util.UUID;

/**
 * One purchase from the website. {@code playerName} or {@code uuid} may be null (never both);
 * {@code status} is one of "pending", "delivered", "failed" and "cancelled"; {@code deliveredAt} is
 * 0 until delivery.
 */
record StoreOrder(String id, String source, String playerName, UUID uuid, List<Line> lines,
                  List<String> commands, long receivedAt, long deliveredAt, String status, String error) {

    /** One package of the order and how many of it were bought. */
    record Line(String packageId, int quantity) {
    }

    boolean pending() {
        return "pending".equals(status);
    }

    /** The buyer for messages and logs: the name, else the uuid. */
    String who() {
        return playerName != null ? playerName : String.valueOf(uuid);
    }

    StoreOrder withStatus(String status) {
        return new StoreOrder(id, source, playerName, uuid, lines, commands, receivedAt, deliveredAt, status, error);
    }
}
