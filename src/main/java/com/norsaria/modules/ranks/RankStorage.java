package com.norsaria.modules.ranks;

import com.norsaria.database.Database;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player rank assignments, persisted in {@code ranks_players} with an in-memory cache.
 * <pre>
 *   ranks_players (uuid PK, name, rank, expires, previous)
 * </pre>
 */
final class RankStorage {

    /** One player's current rank. {@link #expires} is epoch millis, {@code 0} for permanent. */
    record Assignment(String rank, long expires, String previous) {
        boolean expired() {
            // A value of 0 or below never expires. Otherwise it expires from that exact
            // millisecond.
            return expires > 0 && System.currentTimeMillis() >= expires;
        }
    }

    private final Database db;
    /**
     * A missing entry means either not loaded yet or no stored row.
     */
    private final Map<UUID, Assignment> cache = new ConcurrentHashMap<>();

    RankStorage(Database db) {
        this.db = db;
        // Rows store expires as 0 unless given, meaning permanent.
        db.createTable("CREATE TABLE IF NOT EXISTS ranks_players (uuid TEXT PRIMARY KEY, name TEXT, rank TEXT NOT NULL, expires INTEGER DEFAULT 0, previous TEXT)");
    }

    /** The cached assignment, or {@code null} if this player's row has not been loaded yet. */
    Assignment cached(UUID uuid) {
        return cache.get(uuid);
    }

    /** Loads a player's assignment into the cache, or evicts it if there is no row. */
    Assignment load(UUID uuid) {
        Assignment assignment = query(uuid);
        if (assignment != null) {
            cache.put(uuid, assignment);
        } else {
            // Evicts the entry so a deleted row is not served from a stale cache.
            cache.remove(uuid);
        }
        return assignment;
    }

    /** Reads a player's assignment without touching the cache. */
    Assignment query(UUID uuid) {
        List<Assignment> rows = db.query("SELECT rank, expires, previous FROM ranks_players WHERE uuid = ?",
                rs -> new Assignment(rs.getString(1), rs.getLong(2), rs.getString(3)), uuid.toString());
        // uuid is the primary key, so there is at most one row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Writes an assignment, optionally updating the cache. */
    CompletableFuture<Integer> set(UUID uuid, String name, Assignment assignment, boolean updateCache) {
        // The cache changes before the write completes. If the write fails, the cache is ahead of
        // the table.
        if (updateCache) {
            cache.put(uuid, assignment);
        }
        // Replaces the whole row for this uuid, including name and previous.
        return db.update("INSERT OR REPLACE INTO ranks_players (uuid, name, rank, expires, previous) VALUES (?, ?, ?, ?, ?)",
                uuid.toString(), name, assignment.rank(), assignment.expires(), assignment.previous());
    }

    CompletableFuture<Integer> remove(UUID uuid) {
        cache.remove(uuid);
        return db.update("DELETE FROM ranks_players WHERE uuid = ?", uuid.toString());
    }

    /** How many players are explicitly stored on a rank. */
    int count(String rank) {
        List<Integer> rows = db.query("SELECT COUNT(*) FROM ranks_players WHERE rank = ?",
                rs -> rs.getInt(1), rank);
        // Counts only stored rows; players without a row are not counted.
        return rows.isEmpty() ? 0 : rows.get(0);
    }

    void uncache(UUID uuid) {
        cache.remove(uuid);
    }

    void clearCache() {
        cache.clear();
    }
}
