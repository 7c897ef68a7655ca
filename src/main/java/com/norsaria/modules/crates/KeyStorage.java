package com.norsaria.modules.crates;

import com.norsaria.NorsaRia;
import com.norsaria.database.Database;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Per-player key balances. Loaded players are served from a local cache that is
 * updated immediately; every change is also written to the database as an
 * additive upsert or a clamped subtraction. Changes made while a player's
 * balances are still loading are buffered in {@link #pending} and folded in
 * once the load completes.
 */
final class KeyStorage {

    /**
     * The conflict branch adds to the stored amount instead of overwriting it, so writes made
     * against a stale or unloaded cache still combine correctly in the table.
     */
    private static final String UPSERT =
            "INSERT INTO crates_keys (uuid, crate, amount) VALUES (?, ?, ?) "
                    + "ON CONFLICT(uuid, crate) DO UPDATE SET amount = amount + excluded.amount";
    /**
     * The balance is floored at 0. If no row exists for the player and crate, nothing is updated.
     */
    private static final String TAKE =
            "UPDATE crates_keys SET amount = MAX(0, amount - ?) WHERE uuid = ? AND crate = ?";

    private final NorsaRia plugin;
    private final Database db;

    private final Map<UUID, Map<String, Integer>> cache = new HashMap<>();
    /** Changes that arrived for a player whose balance select is in flight. */
    private final Map<UUID, Map<String, Integer>> pending = new HashMap<>();

    KeyStorage(NorsaRia plugin) {
        this.plugin = plugin;
        this.db = plugin.database();
    }

    void init() {
        db.createTable("CREATE TABLE IF NOT EXISTS crates_keys ("
                + "uuid TEXT NOT NULL, crate TEXT NOT NULL, amount INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (uuid, crate))");
        // Pull balances for anyone already online.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The balance query here returns its rows directly, so every online player is cached
            // before init returns.
            Map<String, Integer> map = new HashMap<>();
            for (Map.Entry<String, Integer> row : select(p.getUniqueId())) {
                map.put(row.getKey(), row.getValue());
            }
            cache.put(p.getUniqueId(), map);
        }
    }

    void clear() {
        cache.clear();
        pending.clear();
    }

    /** Loads a player's balances asynchronously, folding in changes made while the query ran. */
    void load(UUID uuid) {
        // A pending entry marks a load already in flight, so repeated calls start only one query.
        if (cache.containsKey(uuid) || pending.containsKey(uuid)) return;
        // The empty buffer must exist before the query starts, or applyLocal would record nothing
        // for this player until the result lands.
        pending.put(uuid, new HashMap<>());
        db.queryAsync("SELECT crate, amount FROM crates_keys WHERE uuid = ?",
                        rs -> Map.entry(rs.getString(1), rs.getInt(2)), uuid.toString())
                .thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The result is applied through the scheduler on the main server thread, where
                    // the other methods read and write these plain HashMaps.
                    Map<String, Integer> buffered = pending.remove(uuid);
                    // A missing buffer means unload or clear ran while the query was in flight, so
                    // the cache entry must not be recreated.
                    if (buffered == null || Bukkit.getPlayer(uuid) == null) return; // quit mid-flight
                    Map<String, Integer> map = new HashMap<>();
                    for (Map.Entry<String, Integer> row : rows) map.put(row.getKey(), row.getValue());
                    // Each buffered delta is added to the loaded row and floored at 0, like TAKE.
                    // For example, a row of 3 plus a buffered -5 gives 0.
                    for (Map.Entry<String, Integer> delta : buffered.entrySet()) {
                        map.put(delta.getKey(), Math.max(0, map.getOrDefault(delta.getKey(), 0) + delta.getValue()));
                    }
                    cache.put(uuid, map);
                }));
    }

    void unload(UUID uuid) {
        cache.remove(uuid);
        pending.remove(uuid);
    }

    boolean loaded(UUID uuid) {
        return cache.containsKey(uuid);
    }

    int get(UUID uuid, String crate) {
        Map<String, Integer> map = cache.get(uuid);
        return map == null ? 0 : map.getOrDefault(crate, 0);
    }

    Map<String, Integer> all(UUID uuid) {
        return Collections.unmodifiableMap(cache.getOrDefault(uuid, Map.of()));
    }

    /**
     * Adds keys. Loaded or loading players get a local credit; the database
     * always gets an additive upsert.
     */
    void add(UUID uuid, String crate, int amount) {
        // Only positive amounts are accepted; removals go through take.
        if (amount <= 0) return;
        applyLocal(uuid, crate, amount);
        db.update(UPSERT, uuid.toString(), crate, amount);
    }

    /** Removes up to {@code amount} keys; returns how many were actually removed. */
    int take(UUID uuid, String crate, int amount) {
        // This reads only the cache, so an unloaded player holds 0 and nothing is removed;
        // takeAnywhere covers that case.
        int held = get(uuid, crate);
        // Holding 2 and asking for 5 removes 2.
        int removed = Math.min(held, amount);
        if (removed <= 0) return 0;
        applyLocal(uuid, crate, -removed);
        db.update(TAKE, removed, uuid.toString(), crate);
        return removed;
    }

    /**
     * Removes keys from any player, online or not. Players that are not loaded
     * have their balance read from the database before the subtraction is written.
     */
    CompletableFuture<Integer> takeAnywhere(UUID uuid, String crate, int amount) {
        // Loaded players go through take so the cache and the table change together.
        if (loaded(uuid)) return CompletableFuture.completedFuture(take(uuid, crate, amount));
        return db.queryAsync("SELECT amount FROM crates_keys WHERE uuid = ? AND crate = ?",
                        rs -> rs.getInt(1), uuid.toString(), crate)
                .thenCompose(rows -> {
                    // A missing row counts as 0 held. The returned future completes only after the
                    // subtraction is written.
                    int removed = Math.min(rows.isEmpty() ? 0 : rows.get(0), amount);
                    if (removed <= 0) return CompletableFuture.completedFuture(0);
                    return db.update(TAKE, removed, uuid.toString(), crate)
                            .thenApply(ignored -> removed);
                });
    }

    /** Current balances for any player, online or not. */
    CompletableFuture<Map<String, Integer>> fetch(UUID uuid) {
        // The copy keeps callers from mutating the cached map.
        if (loaded(uuid)) return CompletableFuture.completedFuture(new HashMap<>(cache.get(uuid)));
        return db.queryAsync("SELECT crate, amount FROM crates_keys WHERE uuid = ?",
                        rs -> Map.entry(rs.getString(1), rs.getInt(2)), uuid.toString())
                .thenApply(rows -> {
                    Map<String, Integer> map = new HashMap<>();
                    for (Map.Entry<String, Integer> row : rows) map.put(row.getKey(), row.getValue());
                    return map;
                });
    }

    /**
     * Cached balances are clamped at 0 on every change. Buffered deltas are summed raw, possibly
     * negative, and clamped only when folded in by load.
     */
    private void applyLocal(UUID uuid, String crate, int delta) {
        Map<String, Integer> map = cache.get(uuid);
        if (map != null) {
            map.put(crate, Math.max(0, map.getOrDefault(crate, 0) + delta));
            return;
        }
        Map<String, Integer> buffered = pending.get(uuid);
        // Deltas accumulate: +3 then -1 buffers +2.
        if (buffered != null) buffered.merge(crate, delta, Integer::sum);
        // else: not loaded; the database write is the only record.
    }

    private List<Map.Entry<String, Integer>> select(UUID uuid) {
        return db.query("SELECT crate, amount FROM crates_keys WHERE uuid = ?",
                rs -> Map.entry(rs.getString(1), rs.getInt(2)), uuid.toString());
    }
}
