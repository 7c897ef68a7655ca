package com.norsaria.modules.duels;

import com.norsaria.database.Database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;

/** All Duels database I/O: the stats tables, inventory snapshots and the block rollback log. */
final class DuelDatabase {

    /** Win/loss/draw totals. The win rate is derived here so every caller formats it the same way. */
    record Stats(UUID uuid, String name, int wins, int losses, int draws) {
        int played() {
            return wins + losses + draws;
        }

        /** Win percentage rounded to one decimal place. */
        double winRate() {
            // Scaling by 1000 before rounding keeps one decimal. For example, 2 wins of 3 played
            // gives 2000 / 3 = 666.67, which rounds to 667 and then becomes 66.7. With no games
            // played it returns 0 instead of dividing by zero.
            return played() == 0 ? 0 : Math.round(wins * 1000.0 / played()) / 10.0;
        }
    }

    /**
     * Win/loss/draw split for one kit, kept in its own table ({@code duels_kit_stats}) so {@link Stats} stays a
     * per-player total.
     */
    record KitStats(String kit, int wins, int losses, int draws) {
        int played() {
            return wins + losses + draws;
        }

        double winRate() {
            return played() == 0 ? 0 : Math.round(wins * 1000.0 / played()) / 10.0;
        }
    }

    private final DuelsModule module;
    private final Database db;

    /** Loaded at startup and kept in step with the duels_snapshots table. */
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();

    DuelDatabase(DuelsModule module) {
        this.module = module;
        this.db = module.plugin().database();
    }

    void init() {
        db.createTable("CREATE TABLE IF NOT EXISTS duels_stats (uuid TEXT PRIMARY KEY, name TEXT, "
                + "wins INTEGER DEFAULT 0, losses INTEGER DEFAULT 0, draws INTEGER DEFAULT 0)");

        // Per-kit breakdown, one row per player and kit.
        db.createTable("CREATE TABLE IF NOT EXISTS duels_kit_stats (uuid TEXT NOT NULL, kit TEXT NOT NULL, "
                + "wins INTEGER DEFAULT 0, losses INTEGER DEFAULT 0, draws INTEGER DEFAULT 0, "
                + "PRIMARY KEY (uuid, kit))");

        db.createTable("CREATE TABLE IF NOT EXISTS duels_snapshots (uuid TEXT PRIMARY KEY, data TEXT, "
                + "created INTEGER)");

        db.createTable("CREATE TABLE IF NOT EXISTS duels_rollback (arena TEXT NOT NULL, pos TEXT NOT NULL, "
                + "data TEXT, PRIMARY KEY (arena, pos))");

        // Emptied first so that running init again does not leave entries whose rows are gone.
        snapshots.clear();
        for (String[] row : db.query("SELECT uuid, data FROM duels_snapshots",
                rs -> new String[]{rs.getString(1), rs.getString(2)})) {
            try {
                UUID uuid = UUID.fromString(row[0]);
                snapshots.put(uuid, Snapshot.deserialize(uuid, row[1]));
            } catch (Exception e) {
                // One bad blob must not stop loading the other players' snapshots. Keep it in the table rather
                // than wiping it, so the owner can still recover the items by hand.
                module.plugin().getLogger().log(Level.SEVERE, "Corrupt duel snapshot for " + row[0]
                        + " - kept in the database, please check it manually.", e);
            }
        }
        if (!snapshots.isEmpty()) {
            module.plugin().getLogger().info("Duels: " + snapshots.size() + " player(s) will get their items back when they join.");
        }

        recoverRollbacks();
    }

    /** Stores the snapshot in memory and persists it; readers may come from any thread, hence the concurrent map. */
    void saveSnapshot(Snapshot snapshot) {
        snapshots.put(snapshot.uuid, snapshot);
        db.update("INSERT OR REPLACE INTO duels_snapshots (uuid, data, created) VALUES (?, ?, ?)",
                snapshot.uuid.toString(), snapshot.serialize(), System.currentTimeMillis());
    }

    Snapshot snapshot(UUID uuid) {
        return snapshots.get(uuid);
    }

    void deleteSnapshot(UUID uuid) {
        // The DELETE runs only for uuids held in memory. A row that failed to parse at load is
        // never in the map, so it stays in the table.
        if (snapshots.remove(uuid) != null) {
            db.update("DELETE FROM duels_snapshots WHERE uuid = ?", uuid.toString());
        }
    }

    /**
     * Persists the original data of the given blocks ({@code [pos, data]} rows) for an arena.
     * INSERT OR IGNORE: the first write wins per position.
     */
    void saveRollback(String arena, List<String[]> rows) {
        // One multi-row INSERT per chunk instead of one statement per block; the values stay bound as parameters.
        final int batch = 250;
        // Each statement binds at most 250 × 3 = 750 parameters. For example, 600 rows run as
        // chunks of 250, 250 and 100.
        for (int start = 0; start < rows.size(); start += batch) {
            // subList is a view of rows, so the caller must not change rows while this runs.
            List<String[]> part = rows.subList(start, Math.min(rows.size(), start + batch));
            StringBuilder sql = new StringBuilder("INSERT OR IGNORE INTO duels_rollback (arena, pos, data) VALUES ");
            // Arguments are laid out as arena, pos, data for each row, so row i starts at index i
            // * 3.
            Object[] args = new Object[part.size() * 3];
            for (int i = 0; i < part.size(); i++) {
                sql.append(i == 0 ? "(?, ?, ?)" : ", (?, ?, ?)");
                args[i * 3] = arena;
                args[i * 3 + 1] = part.get(i)[0];
                args[i * 3 + 2] = part.get(i)[1];
            }
            db.update(sql.toString(), args);
        }
    }

    void clearRollback(String arena) {
        db.update("DELETE FROM duels_rollback WHERE arena = ?", arena);
    }

    /**
     * Startup: restores every logged block of an arena whose log survived an interrupted match. An arena's log is
     * dropped only when all of its positions resolved to a block; otherwise it is kept and retried next start.
     */
    private void recoverRollbacks() {
        List<String[]> rows = db.query("SELECT arena, pos, data FROM duels_rollback",
                rs -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
        if (rows.isEmpty()) {
            return;
        }

        // arena name -> all of its positions resolved, so it is safe to delete
        Map<String, Boolean> settled = new LinkedHashMap<>();
        int restored = 0;
        for (String[] row : rows) {
            Rollback.Pos pos = Rollback.Pos.parse(row[1]);
            Block block = pos == null ? null : pos.block();
            if (block == null) {
                // A block we cannot reach now may be reachable after the next restart: keep it.
                settled.put(row[0], false);
                continue;
            }
            try {
                // The false argument restores each block without applying physics to its
                // neighbours.
                block.setBlockData(Bukkit.createBlockData(row[2]), false);
                restored++;
            } catch (Exception e) {
                // Unreadable block data: log it and carry on with the rest.
                module.plugin().getLogger().log(Level.WARNING, "Duels: could not restore block " + row[1], e);
            }
            // putIfAbsent keeps an earlier false for this arena. A block whose data failed to
            // parse still counts as resolved, so its row is deleted along with the arena.
            settled.putIfAbsent(row[0], true);
        }

        List<String> consumed = new ArrayList<>();
        settled.forEach((arena, ok) -> {
            if (ok) {
                consumed.add(arena);
            }
        });
        for (String arena : consumed) {
            // Only arenas whose every position resolved to a block are deleted. Arenas with
            // unreachable positions keep all their rows.
            db.updateSync("DELETE FROM duels_rollback WHERE arena = ?", arena);
        }
        module.plugin().getLogger().info("Duels: restored " + restored + " arena block(s) changed by an interrupted match.");
    }

    /** Increments one result column (wins, losses or draws) in the player's stats and, if given, their kit stats. */
    void addResult(UUID uuid, String name, String kit, String column) {
        // `column` is spliced into the SQL text below, so only the three known column names are accepted.
        if (!column.equals("wins") && !column.equals("losses") && !column.equals("draws")) {
            // Any other column name is dropped silently, and nothing is written.
            return;
        }
        // A new row starts the column at 1. An existing row adds 1 to it and refreshes the stored
        // name.
        db.update("INSERT INTO duels_stats (uuid, name, " + column + ") VALUES (?, ?, 1) ON CONFLICT(uuid) "
                + "DO UPDATE SET name = excluded.name, " + column + " = " + column + " + 1", uuid.toString(), name);

        // The per-kit counter, seeded at 1 on insert like the stats row above. The kit id is a bound value.
        if (kit != null) {
            db.update("INSERT INTO duels_kit_stats (uuid, kit, " + column + ") VALUES (?, ?, 1) "
                            + "ON CONFLICT(uuid, kit) DO UPDATE SET " + column + " = " + column + " + 1",
                    uuid.toString(), kit.toLowerCase());
        }
    }

    /** Looks up a player's stats by name (case-insensitive); the callback gets null when there are none. */
    void stats(String name, Consumer<Stats> callback) {
        // If two uuids have the same name apart from case, LIMIT 1 returns only one of them.
        mainThread(db.queryAsync("SELECT uuid, name, wins, losses, draws FROM duels_stats WHERE LOWER(name) = LOWER(?) LIMIT 1",
                rs -> new Stats(UUID.fromString(rs.getString(1)), rs.getString(2),
                        rs.getInt(3), rs.getInt(4), rs.getInt(5)), name),
                rows -> callback.accept(rows.isEmpty() ? null : rows.get(0)));
    }

    /** Every kit {@code uuid} has recorded a result in, most wins first. */
    void kitStats(UUID uuid, Consumer<List<KitStats>> callback) {
        // Kits with equal wins are ordered by kit name.
        mainThread(db.queryAsync("SELECT kit, wins, losses, draws FROM duels_kit_stats WHERE uuid = ? "
                        + "ORDER BY wins DESC, kit ASC",
                rs -> new KitStats(rs.getString(1), rs.getInt(2), rs.getInt(3), rs.getInt(4)), uuid.toString()),
                callback);
    }

    /** The {@code limit} players with the most wins, best first. */
    void top(int limit, Consumer<List<Stats>> callback) {
        // Players with equal wins are ordered by fewer losses first.
        mainThread(db.queryAsync("SELECT uuid, name, wins, losses, draws FROM duels_stats "
                        + "ORDER BY wins DESC, losses ASC LIMIT ?",
                rs -> new Stats(UUID.fromString(rs.getString(1)), rs.getString(2),
                        rs.getInt(3), rs.getInt(4), rs.getInt(5)), limit),
                callback);
    }

    /** Results are delivered on the main thread, and only while the module is enabled. */
    private <T> void mainThread(CompletableFuture<T> future, Consumer<T> callback) {
        // If the query future completes exceptionally, thenAccept skips the callback, so it is
        // never called. The enabled check runs on the main thread, so results arriving after
        // disable are dropped.
        future.thenAccept(rows -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
            if (module.isEnabled()) {
                callback.accept(rows);
            }
        }));
    }
}
