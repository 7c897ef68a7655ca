/*
 * Polls the punishment table on a Bukkit timer and posts new and revoked punishments to the
 * Discord relay. The first successful poll only records two high-water marks, the largest id and
 * the largest removed_at, and posts nothing. Each later poll runs two chained async queries for
 * rows past those marks, advances the marks and hands each row to send. The busy flag allows one
 * query chain at a time, and each chain clears it when it finishes.
 */
package com.norsaria.modules.integrations;

import com.norsaria.NorsaRia;
import com.norsaria.database.Database;
import com.norsaria.util.Format;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Mirrors the moderation module's punishment table into two Discord channels:
 * every newly issued punishment, and every punishment that was revoked by
 * someone. Entries are detected by row id / {@code removed_at}.
 *
 * Polling only does work when at least one of the two channels is configured
 * and the moderation module is active.
 */
final class PunishmentTail {

    private static final String TABLE = "moderation_punishments";

    /** One punishment row, as far as the embeds need it. */
    private record Row(int id, String type, String target, String staff, String reason,
                       long created, long expires, String removedBy, long removedAt) {}

    private final DiscordRelay relay;
    private final NorsaRia plugin;
    /**
     * Set before the async chain starts and cleared in its final whenComplete, so a tick that
     * arrives while queries are still running is skipped, not queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private BukkitTask task;
    private volatile boolean ready;
    /**
     * Stays at -1 until the first poll records the real tail.
     */
    private volatile long lastId = -1;
    private volatile long lastRemoved = -1;

    PunishmentTail(DiscordRelay relay, NorsaRia plugin) {
        this.relay = relay;
        this.plugin = plugin;
    }

    void start(int seconds) {
        // 20 ticks per second, so 30 seconds gives 600 ticks, used both as the first delay and as
        // the period. The long literal keeps the multiplication from overflowing int.
        long ticks = seconds * 20L;
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::poll, ticks, ticks);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    private void poll() {
        if (!plugin.modules().isActive("moderation")) return;
        // No work at all when neither Discord channel is configured.
        if (relay.channelUrl("punishment") == null && relay.channelUrl("unpunishment") == null) return;
        if (!busy.compareAndSet(false, true)) return;

        Database db = plugin.database();
        if (!ready) {
            // First run: establish the current tail and post nothing - the
            // point is to report *new* entries, not to dump the backlog.
            db.queryAsync("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                            rs -> rs.getString(1), TABLE)
                    .thenCompose(tables -> {
                        // A missing table yields an empty list, so ready stays false and the next
                        // poll checks again.
                        if (tables.isEmpty()) return CompletableFuture.completedFuture(List.of());
                        // COALESCE turns an empty table into 0 and 0, so even then one row comes
                        // back and the tail is established.
                        return db.queryAsync(
                                "SELECT COALESCE(MAX(id), 0), COALESCE(MAX(removed_at), 0) FROM " + TABLE,
                                rs -> new long[] { rs.getLong(1), rs.getLong(2) });
                    })
                    .whenComplete((rows, error) -> {
                        if (error == null && rows != null && !rows.isEmpty()) {
                            lastId = rows.get(0)[0];
                            lastRemoved = rows.get(0)[1];
                            ready = true;
                        }
                        // Cleared whether the query worked or not; on failure ready stays false
                        // and the next tick retries.
                        busy.set(false);
                    });
            return;
        }

        String columns = "id, type, target_name, staff, reason, created, expires, removed_by, removed_at";
        // At most 25 rows per poll. A backlog drains over several polls because lastId moves to
        // the largest id seen, so 60 new rows are posted 25, 25 and 10.
        db.queryAsync("SELECT " + columns + " FROM " + TABLE + " WHERE id > ? ORDER BY id LIMIT 25",
                        PunishmentTail::map, lastId)
                .thenCompose(added -> {
                    for (Row row : added) {
                        lastId = Math.max(lastId, row.id());
                        send(row, false);
                    }
                    // Runs only after the first query succeeds; if it fails, the error skips this
                    // step and goes straight to whenComplete.
                    return db.queryAsync("SELECT " + columns + " FROM " + TABLE
                                    + " WHERE removed_at > ? ORDER BY removed_at LIMIT 25",
                            PunishmentTail::map, lastRemoved);
                })
                .whenComplete((removed, error) -> {
                    if (error == null && removed != null) {
                        for (Row row : removed) {
                            // The mark also advances for rows skipped below, so those rows are not
                            // fetched again.
                            lastRemoved = Math.max(lastRemoved, row.removedAt());
                            // Rows without a remover are not reported.
                            if (row.removedBy() == null || row.removedBy().isBlank()) continue;
                            send(row, true);
                        }
                    }
                    busy.set(false);
                });
    }

    /**
     * Column positions follow the order of the columns string in poll.
     */
    private static Row map(ResultSet rs) throws SQLException {
        return new Row(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4),
                rs.getString(5), rs.getLong(6), rs.getLong(7), rs.getString(8), rs.getLong(9));
    }

    private void send(Row row, boolean removal) {
        // Kicks, and warnings without an expiry, have no duration: show "-"
        // rather than "Permanent".
        String type = row.type() == null ? "PUNISHMENT" : row.type().toUpperCase(Locale.ROOT);
        // A positive expires marks a timed punishment; zero or a negative value counts as untimed.
        boolean timed = row.expires() > 0;
        String pretty = (timed ? "Temp " : "") + Format.pretty(type);
        // For a timed ban created at 1,000 ms and expiring at 3,601,000 ms, the duration is
        // Format.time(3600). A negative difference is clamped to 0.
        String duration = type.equals("KICK") || (type.equals("WARN") && !timed) ? "-"
                           : timed ? Format.time(Math.max(0, row.expires() - row.created()) / 1000) : "Permanent";
        // A revocation credits the remover and a new punishment credits the issuer; a null or
        // blank name is shown as "Console".
        String staff = removal ? row.removedBy() : row.staff();
        relay.punishment(removal, String.valueOf(row.id()), pretty,
                nullToEmpty(row.target()),
                staff == null || staff.isBlank() ? "Console" : staff,
                nullToEmpty(row.reason()), duration);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
