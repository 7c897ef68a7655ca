/*
 * Persists open bounties and the hunter leaderboard through the plugin's `Database`. Each
 * contribution is one row in bounties_contributions, keyed by its id. `loadAll` rebuilds `Bounty`
 * objects by grouping those rows on target, while `insert`, `delete` and `deleteTarget` keep the
 * rows in step with changes in memory. Claims are tallied in a separate bounties_hunters table by
 * an upsert, and `topHunters` reads that table asynchronously. `init` creates both tables if they
 * are absent, so it has to run before any other call on a fresh database.
 */
package com.norsaria.modules.bounties;

import com.norsaria.NorsaRia;
import com.norsaria.database.Database;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Flat-row persistence for open bounties and their contributions.
 *
 * <p>One row per contribution; the contributor list and total are aggregated
 * in memory.
 */
final class BountyStorage {

    private final NorsaRia plugin;

    /** One leaderboard row — a bounty hunter and what they have earned. */
    record Hunter(String name, double claimed, int claims) {}

    BountyStorage(NorsaRia plugin) {
        this.plugin = plugin;
    }

    private Database db() {
        return plugin.database();
    }

    void init() {
        // Every row repeats the target's name; `created` holds the same millisecond timestamp that
        // `Bounty.oldest` compares with the current time.
        db().createTable("CREATE TABLE IF NOT EXISTS bounties_contributions ("
                + "id TEXT PRIMARY KEY, target TEXT NOT NULL, target_name TEXT NOT NULL,"
                + " setter TEXT NOT NULL, setter_name TEXT NOT NULL,"
                + " amount REAL NOT NULL, created INTEGER NOT NULL)");
        db().createTable("CREATE TABLE IF NOT EXISTS bounties_hunters ("
                + "uuid TEXT PRIMARY KEY, name TEXT NOT NULL,"
                + " claimed REAL NOT NULL DEFAULT 0, claims INTEGER NOT NULL DEFAULT 0)");
    }

    /** Every contribution row grouped by target. */
    Map<UUID, Bounty> loadAll() {
        // Ordering by created means each bounty's contributions are appended oldest first. The
        // returned map itself has no meaningful order.
        Map<UUID, Bounty> result = new HashMap<>();
        db().query("SELECT id, target, target_name, setter, setter_name, amount, created"
                        + " FROM bounties_contributions ORDER BY created",
                rs -> {
                    try {
                        UUID target = UUID.fromString(rs.getString(2));
                        // The target name is taken from the oldest row for that target. If reading
                        // it fails, the name becomes "?".
                        Bounty bounty = result.computeIfAbsent(target,
                                uuid -> {
                                    try {
                                        return new Bounty(uuid, rs.getString(3));
                                    } catch (SQLException ex) {
                                        return new Bounty(uuid, "?");
                                    }
                                });
                        // A row whose target or setter is not a valid UUID throws
                        // `IllegalArgumentException` and is skipped.
                        bounty.contributions().add(new Bounty.Contribution(
                                rs.getString(1), UUID.fromString(rs.getString(4)),
                                rs.getString(5), rs.getDouble(6), rs.getLong(7)));
                    } catch (IllegalArgumentException ignored) { /* skip a corrupt row */ }
                    // Rows are collected into the map, so the per-row callback returns nothing
                    // useful.
                    return null;
                });
        return result;
    }

    void insert(Bounty bounty, Bounty.Contribution contribution) {
        // The target name is taken from the bounty at insert time, so rows can carry different
        // names for the same target.
        db().update("INSERT INTO bounties_contributions"
                        + " (id, target, target_name, setter, setter_name, amount, created)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                contribution.id(), bounty.target().toString(), bounty.targetName(),
                contribution.setter().toString(), contribution.setterName(),
                contribution.amount(), contribution.created());
    }

    void delete(String contributionId) {
        db().update("DELETE FROM bounties_contributions WHERE id = ?", contributionId);
    }

    void deleteTarget(UUID target) {
        db().update("DELETE FROM bounties_contributions WHERE target = ?", target.toString());
    }

    /** Tally one claim for the leaderboard. */
    void addClaim(UUID hunter, String name, double amount) {
        // The first claim inserts a row with claims = 1; later claims add to claimed, increment
        // claims and refresh the name. For example, claims of 100 then 250 leave claimed at 350
        // and claims at 2.
        db().update("INSERT INTO bounties_hunters (uuid, name, claimed, claims)"
                        + " VALUES (?, ?, ?, 1) ON CONFLICT(uuid) DO UPDATE SET"
                        + " name = excluded.name, claimed = claimed + excluded.claimed,"
                        + " claims = claims + 1",
                hunter.toString(), name, amount);
    }

    /** The top hunters by total claimed, biggest first. */
    CompletableFuture<List<Hunter>> topHunters(int limit) {
        // The limit is bound as a parameter. The order among hunters with equal totals is left to
        // the database.
        return db().queryAsync("SELECT name, claimed, claims FROM bounties_hunters"
                        + " ORDER BY claimed DESC LIMIT ?",
                rs -> new Hunter(rs.getString(1), rs.getDouble(2), rs.getInt(3)),
                limit);
    }
}
