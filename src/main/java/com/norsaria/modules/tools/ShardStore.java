package com.norsaria.modules.tools;

import com.norsaria.database.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists every player's shard balance to the {@code tools_shards} table (uuid, shards).
 * Balances are cached, every change is written straight through.
 */
final class ShardStore {

    private final ToolsModule module;
    /**
     * Concurrent because take() relies on compute() being atomic for each key.
     */
    private final Map<UUID, Long> balances = new ConcurrentHashMap<>();

    ShardStore(ToolsModule module) {
        this.module = module;
    }

    void load() {
        Database db = module.plugin().database();
        db.createTable("CREATE TABLE IF NOT EXISTS tools_shards ("
                + "uuid TEXT PRIMARY KEY, shards INTEGER NOT NULL DEFAULT 0)");
        balances.clear();
        for (Object[] row : db.query("SELECT uuid, shards FROM tools_shards",
                rs -> new Object[]{rs.getString(1), rs.getLong(2)})) {
            try {
                // Each row replaces any cached value, so a repeated load starts from the table
                // alone.
                balances.put(UUID.fromString((String) row[0]), (Long) row[1]);
            } catch (IllegalArgumentException ignored) {
                // A corrupted uuid cell is skipped rather than aborting the load.
            }
        }
    }

    long get(UUID player) {
        return balances.getOrDefault(player, 0L);
    }

    void add(UUID player, long amount) {
        if (amount <= 0) {
            return;
        }
        // merge() stores and returns the new balance, and that exact value is persisted.
        save(player, balances.merge(player, amount, ShardStore::safeAdd));
    }

    /** Removes the amount when affordable. Returns whether the full amount was taken. */
    boolean take(UUID player, long amount) {
        if (amount <= 0) {
            return true;
        }
        long[] after = new long[1];
        boolean[] ok = new boolean[1];
        // The check and the subtraction happen inside one compute(). An unknown player gets a 0
        // entry even when the take fails.
        after[0] = balances.compute(player, (id, old) -> {
            long current = old == null ? 0 : old;
            if (current < amount) {
                return current;
            }
            ok[0] = true;
            return current - amount;
        });
        if (ok[0]) {
            save(player, after[0]);
        }
        return ok[0];
    }

    void set(UUID player, long amount) {
        // Negative amounts store 0.
        long value = Math.max(0, amount);
        balances.put(player, value);
        save(player, value);
    }

    /** A copy of the top balances, richest first, capped at {@code limit}. */
    List<Map.Entry<UUID, Long>> top(int limit) {
        List<Map.Entry<UUID, Long>> all = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : balances.entrySet()) {
            // Zero balances never appear in the top list.
            if (entry.getValue() > 0) {
                all.add(Map.entry(entry.getKey(), entry.getValue()));
            }
        }
        all.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        // The limit must not be negative. The result is a view over a fresh list, so it does not
        // track the cache.
        return all.size() > limit ? all.subList(0, limit) : all;
    }

    private void save(UUID player, long value) {
        module.plugin().database().update(
                "INSERT INTO tools_shards (uuid, shards) VALUES (?, ?) "
                        + "ON CONFLICT(uuid) DO UPDATE SET shards = excluded.shards",
                player.toString(), value);
    }

    void flush() {
        // Nothing pending, every change is written through as it happens.
    }

    private static long safeAdd(long a, long b) {
        long sum = a + b;
        // Overflow makes the sum's sign differ from both operands. Only positive amounts reach
        // here, so overflow saturates upward: MAX_VALUE + 1 gives MAX_VALUE.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }
}
