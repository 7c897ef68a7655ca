package com.norsaria.modules.store;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsaria.database.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The {@code store_orders} table. Package lines and raw commands are kept as JSON arrays
 * ({@code [{"id":"vip","quantity":1}]} and {@code ["cmd", ...]}). Every change is one UPDATE with
 * the expected status in its WHERE, so two callers can never both move the same order.
 */
final class OrderStorage {

    private static final Gson GSON = new Gson();
    private static final String COLUMNS =
            "id, source, player, uuid, lines, commands, received_at, delivered_at, status, error";

    private final Database db;

    OrderStorage(Database db) {
        this.db = db;
    }

    void createTables() {
        db.createTable("""
                CREATE TABLE IF NOT EXISTS store_orders (
                    id TEXT PRIMARY KEY,
                    source TEXT NOT NULL,
                    player TEXT, uuid TEXT,
                    lines TEXT NOT NULL, commands TEXT NOT NULL,
                    received_at INTEGER NOT NULL, delivered_at INTEGER NOT NULL DEFAULT 0,
                    status TEXT NOT NULL, error TEXT)""");
        db.createTable("CREATE INDEX IF NOT EXISTS idx_store_orders_status ON store_orders(status)");
    }

    CompletableFuture<List<String>> recentIds(int limit) {
        return db.queryAsync("SELECT id FROM store_orders ORDER BY received_at DESC LIMIT ?",
                rs -> rs.getString(1), limit);
    }

    /** Pending orders, oldest first. */
    CompletableFuture<List<StoreOrder>> pending(int limit) {
        return db.queryAsync("SELECT " + COLUMNS + " FROM store_orders WHERE status = 'pending'"
                + " ORDER BY received_at LIMIT ?", OrderStorage::order, limit);
    }

    /** Pending orders of one player, by uuid or (case-insensitive) name. */
    CompletableFuture<List<StoreOrder>> pendingFor(UUID uuid, String name) {
        return db.queryAsync("SELECT " + COLUMNS + " FROM store_orders WHERE status = 'pending'"
                        + " AND (uuid = ? OR lower(player) = lower(?)) ORDER BY received_at",
                OrderStorage::order, uuid == null ? null : uuid.toString(), name);
    }

    CompletableFuture<Integer> countPending() {
        return db.queryAsync("SELECT COUNT(*) FROM store_orders WHERE status = 'pending'", rs -> rs.getInt(1))
                .thenApply(rows -> rows.isEmpty() ? 0 : rows.get(0));
    }

    /** Newest first; matches the name (case-insensitive) or the uuid, either may be null. */
    CompletableFuture<List<StoreOrder>> history(String name, UUID uuid, int limit) {
        return db.queryAsync("SELECT " + COLUMNS + " FROM store_orders WHERE lower(player) = lower(?)"
                        + " OR uuid = ? ORDER BY received_at DESC LIMIT ?",
                OrderStorage::order, name, uuid == null ? null : uuid.toString(), limit);
    }

    /** False when an order with this id already exists (or the write failed). */
    CompletableFuture<Boolean> insert(StoreOrder order) {
        JsonArray lines = new JsonArray();
        for (StoreOrder.Line line : order.lines()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", line.packageId());
            entry.addProperty("quantity", line.quantity());
            lines.add(entry);
        }
        return db.update("INSERT OR IGNORE INTO store_orders (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                order.id(), order.source(), order.playerName(),
                order.uuid() == null ? null : order.uuid().toString(),
                lines.toString(), GSON.toJson(order.commands()),
                order.receivedAt(), order.deliveredAt(), order.status(), order.error())
                .thenApply(rows -> rows == 1);
    }

    /** The order, or null. */
    CompletableFuture<StoreOrder> find(String id) {
        return db.queryAsync("SELECT " + COLUMNS + " FROM store_orders WHERE id = ?", OrderStorage::order, id)
                .thenApply(rows -> rows.isEmpty() ? null : rows.get(0));
    }

    /** Makes the order pending again, whatever its status. */
    CompletableFuture<Boolean> requeue(String id) {
        return db.update("UPDATE store_orders SET status = 'pending', delivered_at = 0, error = NULL WHERE id = ?", id)
                .thenApply(rows -> rows == 1);
    }

    /** Cancels an order not delivered yet. */
    CompletableFuture<Boolean> cancel(String id) {
        return db.update("UPDATE store_orders SET status = 'cancelled'"
                + " WHERE id = ? AND status IN ('pending', 'failed')", id).thenApply(rows -> rows == 1);
    }

    /**
     * Moves a pending order to delivered under the name and uuid it is delivered to. Exactly one
     * caller gets true; the others find it no longer pending.
     */
    CompletableFuture<Boolean> claim(String id, String name, UUID uuid) {
        return db.update("UPDATE store_orders SET status = 'delivered', delivered_at = ?, player = ?,"
                        + " uuid = COALESCE(?, uuid) WHERE id = ? AND status = 'pending'",
                System.currentTimeMillis(), name, uuid == null ? null : uuid.toString(), id)
                .thenApply(rows -> rows == 1);
    }

    /** Gives back a claim whose delivery did not happen. */
    void unclaim(String id) {
        db.update("UPDATE store_orders SET status = 'pending', delivered_at = 0 WHERE id = ? AND status = 'delivered'", id);
    }

    void markFailed(String id, String error) {
        db.update("UPDATE store_orders SET status = 'failed', error = ? WHERE id = ? AND status = 'pending'", error, id);
    }

    private static StoreOrder order(ResultSet rs) throws SQLException {
        List<StoreOrder.Line> lines = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(rs.getString("lines")).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            lines.add(new StoreOrder.Line(entry.get("id").getAsString(), entry.get("quantity").getAsInt()));
        }
        List<String> commands = new ArrayList<>();
        JsonParser.parseString(rs.getString("commands")).getAsJsonArray()
                .forEach(element -> commands.add(element.getAsString()));
        String uuid = rs.getString("uuid");
        return new StoreOrder(rs.getString("id"), rs.getString("source"), rs.getString("player"),
                uuid == null ? null : UUID.fromString(uuid), List.copyOf(lines), List.copyOf(commands),
                rs.getLong("received_at"), rs.getLong("delivered_at"), rs.getString("status"), rs.getString("error"));
    }
}
