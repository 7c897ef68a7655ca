/*
 * Stores inventory snapshots in one SQLite table and staff actions in a second log table, all
 * through the plugin's Database wrapper. init has to run first, because it creates both tables and
 * the (uuid, cause, id) index that the other queries use. Each insert is followed by a prune that
 * keeps only the newest rows for that player and cause. list reads metadata columns only, while
 * load also fetches and decodes the two BLOBs. markRestored and unmarkRestored set and revert the
 * restore stamp on a single row.
 */
package com.norsaria.modules.backups;

import com.norsaria.database.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.ItemStack;

/** SQLite persistence for {@link Snapshot}s plus the staff action log ({@code backups_log}). */
final class BackupStorage {

    /** A snapshot's metadata together with its decoded contents. */
    record Loaded(Snapshot.Info info, Snapshot.Contents contents) {}

    /** Every column but the two BLOBs — metadata only, for listing. */
    private static final String INFO_COLUMNS = """
            id, uuid, name, cause, created, world, location, detail,
            xp_level, xp_total, item_count, (ender IS NOT NULL) AS has_ender,
            created_by, restored_by, restored_at""";

    /**
     * Used only in the constructor to reach the plugin's database.
     */
    private final BackupsModule module;
    private final Database db;

    BackupStorage(BackupsModule module) {
        this.module = module;
        this.db = module.plugin().database();
    }

    /**
     * IF NOT EXISTS lets this run on every enable without touching rows that already exist.
     */
    void init() {
        db.createTable("""
                CREATE TABLE IF NOT EXISTS backups_snapshots (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid TEXT NOT NULL,
                    name TEXT,
                    cause TEXT NOT NULL,
                    created INTEGER NOT NULL,
                    world TEXT,
                    location TEXT,
                    detail TEXT,
                    xp_level INTEGER DEFAULT 0,
                    xp_total INTEGER DEFAULT 0,
                    item_count INTEGER DEFAULT 0,
                    inventory BLOB,
                    ender BLOB,
                    created_by TEXT,
                    restored_by TEXT,
                    restored_at INTEGER DEFAULT 0
                )""");
        // Matches the uuid-and-cause filter used by PRUNE, with id last for its descending order.
        db.createTable("CREATE INDEX IF NOT EXISTS idx_backups_snapshots_uuid ON backups_snapshots(uuid, cause, id)");
        db.createTable("""
                CREATE TABLE IF NOT EXISTS backups_log (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    time INTEGER NOT NULL,
                    staff TEXT,
                    staff_uuid TEXT,
                    target TEXT,
                    target_uuid TEXT,
                    snapshot INTEGER,
                    action TEXT,
                    detail TEXT
                )""");
    }

    /**
     * id, restored_by and restored_at are left out, so a new row gets an autoincrement id, a NULL
     * restorer and restored_at 0, which is the value the once check in markRestored looks for.
     */
    private static final String INSERT = """
            INSERT INTO backups_snapshots (uuid, name, cause, created, world, location, detail,
                xp_level, xp_total, item_count, inventory, ender, created_by)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""";

    /** Inserts a snapshot and prunes that player's {@code (cause)} history to the keep limit. */
    CompletableFuture<Integer> insert(Snapshot.Captured c, int keep) {
        // The prune starts only after the insert completes; thenApply discards the prune's count
        // and passes on the insert's row count.
        return db.update(INSERT, c.uuid().toString(), c.name(), c.cause().key(), c.created(),
                        c.world(), c.location(), c.detail(), c.xpLevel(), c.xpTotal(), c.itemCount(),
                        c.inventory(), c.ender(), c.createdBy())
                .thenCompose(rows -> prune(c.uuid(), c.cause(), keep).thenApply(x -> rows));
    }

    /** Blocking variant of {@link #insert}, used by the shutdown snapshot. */
    void insertSync(Snapshot.Captured c, int keep) {
        // Both statements block the caller, one after the other, so the row is written and pruned
        // before this method returns.
        db.updateSync(INSERT, c.uuid().toString(), c.name(), c.cause().key(), c.created(),
                c.world(), c.location(), c.detail(), c.xpLevel(), c.xpTotal(), c.itemCount(),
                c.inventory(), c.ender(), c.createdBy());
        db.updateSync(PRUNE, c.uuid().toString(), c.cause().key(), c.uuid().toString(), c.cause().key(), Math.max(1, keep));
    }

    /**
     * The subquery picks the newest keep ids for this uuid and cause, and every other row for that
     * pair is deleted; with keep 3 and ids 10 to 14, ids 10 and 11 go.
     */
    private static final String PRUNE = """
            DELETE FROM backups_snapshots WHERE uuid = ? AND cause = ? AND id NOT IN (
                SELECT id FROM backups_snapshots WHERE uuid = ? AND cause = ? ORDER BY id DESC LIMIT ?)""";

    private CompletableFuture<Integer> prune(UUID uuid, Snapshot.Cause cause, int keep) {
        // Clamping keep to at least 1 means the snapshot just inserted always survives; a LIMIT of
        // 0 would select no ids and delete the whole history.
        return db.update(PRUNE, uuid.toString(), cause.key(), uuid.toString(), cause.key(), Math.max(1, keep));
    }

    /** Deletes snapshots older than the configured age; {@code <= 0} days keeps every snapshot forever. */
    void pruneOlderThan(int days) {
        if (days <= 0) return;
        // The long literal keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
        // which is above Integer.MAX_VALUE.
        db.update("DELETE FROM backups_snapshots WHERE created < ?", System.currentTimeMillis() - days * 86_400_000L);
    }

    /** Stamps a snapshot as restored by {@code staff}. */
    CompletableFuture<Integer> markRestored(long id, String staff, boolean once) {
        // With once set, a snapshot that already has a non-zero restored_at matches no row, so the
        // future yields 0 instead of overwriting the earlier stamp.
        String sql = "UPDATE backups_snapshots SET restored_by = ?, restored_at = ? WHERE id = ?"
                + (once ? " AND restored_at = 0" : "");
        return db.update(sql, staff, System.currentTimeMillis(), id);
    }

    /** Puts back the previous {@code restored_by}/{@code restored_at} values of a snapshot. */
    void unmarkRestored(long id, String previousBy, long previousAt) {
        // Has no restored_at guard, so it overwrites whatever stamp is present with the values
        // passed in.
        db.update("UPDATE backups_snapshots SET restored_by = ?, restored_at = ? WHERE id = ?",
                previousBy, previousAt, id);
    }

    /**
     * Records one staff action; null UUIDs are stored as NULL and the time is taken when the call
     * is made.
     */
    void log(String staff, UUID staffUuid, String target, UUID targetUuid, long snapshot,
             String action, String detail) {
        db.update("""
                INSERT INTO backups_log (time, staff, staff_uuid, target, target_uuid, snapshot, action, detail)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)""",
                System.currentTimeMillis(), staff, staffUuid == null ? null : staffUuid.toString(),
                target, targetUuid == null ? null : targetUuid.toString(), snapshot, action, detail);
    }

    /** Lists a player's snapshots newest first — metadata only. */
    CompletableFuture<List<Snapshot.Info>> list(UUID uuid) {
        // Ids grow by AUTOINCREMENT, so descending id order is insertion order, newest first.
        return db.queryAsync("SELECT " + INFO_COLUMNS
                        + " FROM backups_snapshots WHERE uuid = ? ORDER BY id DESC",
                BackupStorage::info, uuid.toString());
    }

    /** Loads one snapshot with deserialized contents. Parsing is an async task. */
    CompletableFuture<Loaded> load(long id) {
        // Resolves to null when no row has this id.
        return db.queryAsync(
                "SELECT " + INFO_COLUMNS + ", inventory, ender FROM backups_snapshots WHERE id = ?",
                rs -> {
                    Snapshot.Info info = info(rs);
                    // A one-element array, so that both decode calls inside the lambda can add to
                    // one shared count of unreadable items.
                    int[] broken = {0};
                    ItemStack[] inventory = Snapshot.decode(rs.getBytes("inventory"), 41, broken);
                    byte[] enderBytes = rs.getBytes("ender");
                    // A NULL ender column gives null ender contents instead of an empty array.
                    ItemStack[] ender = enderBytes == null ? null : Snapshot.decode(enderBytes, 27, broken);
                    return new Loaded(info, new Snapshot.Contents(inventory, ender, broken[0]));
                }, id).thenApply(rows -> rows.isEmpty() ? null : rows.get(0));
    }

    private static Snapshot.Info info(ResultSet rs) throws SQLException {
        // A cause string that parse does not recognise is read as MANUAL, so an unknown stored key
        // still loads.
        Snapshot.Cause cause = Snapshot.Cause.parse(rs.getString("cause"));
        return new Snapshot.Info(rs.getLong("id"), UUID.fromString(rs.getString("uuid")),
                rs.getString("name"), cause == null ? Snapshot.Cause.MANUAL : cause,
                rs.getLong("created"), rs.getString("world"), rs.getString("location"),
                rs.getString("detail"), rs.getInt("xp_level"), rs.getInt("xp_total"),
                rs.getInt("item_count"), rs.getBoolean("has_ender"),
                rs.getString("created_by"), rs.getString("restored_by"), rs.getLong("restored_at"));
    }
}
