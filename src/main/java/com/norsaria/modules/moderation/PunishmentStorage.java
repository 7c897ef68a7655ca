/*
 * Stores punishments and the addresses players were seen from through Database. load creates the
 * tables, seeds the id counter from the highest stored id, and fills three in-memory maps with the
 * bans, IP bans and mutes in force. Lookups for those types are answered from the maps, and live
 * drops entries that have lapsed as they are read. sweep clears them in bulk. create caches a
 * punishment before inserting its row, and revoke marks the instance, removes it from the maps and
 * then updates the row. History, warnings and alts are read asynchronously from the database.
 */
package com.norsaria.modules.moderation;

import com.norsaria.database.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All punishment persistence. Active bans, IP bans and mutes are mirrored in three
 * maps so lookups are answered from memory; {@link #load()} rebuilds them from the
 * database.
 */
final class PunishmentStorage {

    static final String TABLE = "moderation_punishments";
    static final String IPS = "moderation_ips";

    private final Database db;
    /**
     * Ids are handed out here rather than by the database, so load must seed this counter before
     * any create, or new rows would clash with existing ids.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** UUID -> the ban that holds them. */
    private final Map<UUID, Punishment> bans = new ConcurrentHashMap<>();
    /** IP -> the IP ban that holds it. */
    private final Map<String, Punishment> ipBans = new ConcurrentHashMap<>();
    /** UUID -> the mute that holds them. */
    private final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();

    PunishmentStorage(Database db) {
        this.db = db;
    }

    /* ---------------------------------------------------------------- load */

    void load() {
        db.createTable("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "id INTEGER PRIMARY KEY, "
                + "type TEXT NOT NULL, "
                + "target_uuid TEXT, "
                + "target_name TEXT, "
                + "ip TEXT, "
                + "staff TEXT, "
                + "staff_uuid TEXT, "
                + "reason TEXT, "
                + "created INTEGER, "
                + "expires INTEGER DEFAULT 0, "
                + "active INTEGER DEFAULT 1, "
                + "removed_by TEXT, "
                + "removed_at INTEGER DEFAULT 0)");
        db.createTable("CREATE INDEX IF NOT EXISTS idx_moderation_target ON "
                + TABLE + "(target_uuid)");
        db.createTable("CREATE INDEX IF NOT EXISTS idx_moderation_ip ON "
                + TABLE + "(ip)");

        // Where players have been seen from; used by lastIp and alts.
        db.createTable("CREATE TABLE IF NOT EXISTS " + IPS + " ("
                + "uuid TEXT, "
                + "name TEXT, "
                + "ip TEXT, "
                + "last_seen INTEGER, "
                + "PRIMARY KEY (uuid, ip))");
        db.createTable("CREATE INDEX IF NOT EXISTS idx_moderation_ips_ip ON "
                + IPS + "(ip)");

        List<Integer> max = db.query("SELECT COALESCE(MAX(id), 0) FROM " + TABLE,
                rs -> rs.getInt(1));
        // An empty table gives MAX 0, so the first id is 1; a highest stored id of 41 makes the
        // next id 42.
        nextId.set((max.isEmpty() ? 0 : max.get(0)) + 1);

        bans.clear();
        ipBans.clear();
        mutes.clear();
        long now = System.currentTimeMillis();
        // The query already skips revoked and expired rows, and cache checks inForce again before
        // storing.
        db.query("SELECT * FROM " + TABLE
                        + " WHERE active = 1 AND type IN ('BAN', 'IPBAN', 'MUTE')"
                        + " AND (expires = 0 OR expires > ?) ORDER BY id",
                PunishmentStorage::map, now).forEach(this::cache);
    }

    /**
     * Rows arrive in ascending id order and put replaces, so when two punishments share a key the
     * one with the higher id wins.
     */
    private void cache(Punishment p) {
        if (!p.inForce()) {
            return;
        }
        switch (p.type()) {
            case BAN -> {
                // A ban without a UUID, or an IP ban without an address, is not cached and cannot
                // be found by lookup.
                if (p.target() != null) {
                    bans.put(p.target(), p);
                }
            }
            case IPBAN -> {
                if (p.ip() != null) {
                    ipBans.put(p.ip(), p);
                }
            }
            case MUTE -> {
                if (p.target() != null) {
                    mutes.put(p.target(), p);
                }
            }
            default -> { }
        }
    }

    private void uncache(Punishment p) {
        if (p.target() != null) {
            // The two-argument remove only drops the entry if it is this exact instance; the id
            // checks below also catch a copy of the same punishment loaded separately.
            bans.remove(p.target(), p);
            mutes.remove(p.target(), p);
            // Also drop an entry with the same id held as another instance.
            Punishment banned = bans.get(p.target());
            if (banned != null && banned.id() == p.id()) {
                bans.remove(p.target());
            }
            Punishment muted = mutes.get(p.target());
            if (muted != null && muted.id() == p.id()) {
                mutes.remove(p.target());
            }
        }
        if (p.ip() != null) {
            // IP bans are removed only through the id check.
            Punishment ipBan = ipBans.get(p.ip());
            if (ipBan != null && ipBan.id() == p.id()) {
                ipBans.remove(p.ip());
            }
        }
    }

    /**
     * Lapsed entries are evicted as they are read. The two-argument remove leaves alone any entry
     * that was replaced meanwhile.
     */
    private static <K> Punishment live(Map<K, Punishment> map, K key) {
        if (key == null) {
            return null;
        }
        Punishment p = map.get(key);
        if (p == null) {
            return null;
        }
        if (!p.inForce()) {
            map.remove(key, p);
            return null;
        }
        return p;
    }

    /* --------------------------------------------------------------- query */

    Punishment ban(UUID uuid) {
        return live(bans, uuid);
    }

    Punishment ipBan(String ip) {
        return live(ipBans, ip);
    }

    Punishment mute(UUID uuid) {
        return live(mutes, uuid);
    }

    /** The punishment of this type currently in force for the target, or null. */
    Punishment active(PunishmentType type, UUID uuid, String ip) {
        // Warnings and kicks are never cached, so they always give null.
        return switch (type) {
            case BAN -> ban(uuid);
            case IPBAN -> ipBan(ip);
            case MUTE -> mute(uuid);
            default -> null;
        };
    }

    /** IP bans in force whose target is this player. */
    List<Punishment> ipBansOf(UUID uuid) {
        List<Punishment> out = new ArrayList<>();
        // This scans every cached IP ban and matches on the target's UUID.
        for (Punishment p : ipBans.values()) {
            if (uuid.equals(p.target()) && p.inForce()) {
                out.add(p);
            }
        }
        return out;
    }

    /* ------------------------------------------------------ enumeration */

    /** Everything currently holding a player out, newest first. */
    List<Punishment> activeBans() {
        // One player can appear twice, through both a ban and an IP ban; the list is sorted newest
        // first by creation time.
        List<Punishment> out = new ArrayList<>();
        bans.values().stream().filter(Punishment::inForce).forEach(out::add);
        ipBans.values().stream().filter(Punishment::inForce).forEach(out::add);
        out.sort(Comparator.comparingLong(Punishment::created).reversed());
        return out;
    }

    Collection<Punishment> activeMutes() {
        // The returned view is live and can still hold lapsed mutes until sweep or a lookup
        // removes them.
        return mutes.values();
    }

    /**
     * Drop everything no longer in force and return the mutes that lapsed while
     * still marked active.
     */
    List<Punishment> sweep() {
        bans.values().removeIf(p -> !p.inForce());
        ipBans.values().removeIf(p -> !p.inForce());
        List<Punishment> expired = new ArrayList<>();
        mutes.values().removeIf(p -> {
            if (p.inForce()) {
                return false;
            }
            // Only mutes that ran out of time while still marked active are returned; revoked ones
            // have active false and are dropped without being reported.
            if (p.active()) {
                expired.add(p);
            }
            return true;
        });
        return expired;
    }

    /* ------------------------------------------------------------- write */

    Punishment create(PunishmentType type, UUID target, String targetName, String ip,
                      String staff, UUID staffUuid, String reason, long durationMillis) {
        long created = System.currentTimeMillis();
        // A duration of 0 or less stores an expiry of 0, which means permanent; one hour (3600000)
        // gives created + 3600000.
        long expires = durationMillis > 0 ? created + durationMillis : 0;
        Punishment p = new Punishment(nextId.getAndIncrement(), type, target, targetName, ip,
                staff, staffUuid, reason, created, expires, type.lasting(), null, 0);
        // The punishment is cached before the insert, so lookups see it at once whatever the
        // database does with the write.
        cache(p);
        db.update("INSERT INTO " + TABLE + " (id, type, target_uuid, target_name, ip, staff,"
                        + " staff_uuid, reason, created, expires, active, removed_by, removed_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, 0)",
                p.id(), type.name(), target == null ? null : target.toString(), targetName,
                ip, staff, staffUuid == null ? null : staffUuid.toString(), reason,
                created, expires, p.active() ? 1 : 0);
        return p;
    }

    void revoke(Punishment p, String by) {
        long now = System.currentTimeMillis();
        // The instance is marked first, so inForce is already false when it leaves the maps.
        p.revoke(by, now);
        uncache(p);
        db.update("UPDATE " + TABLE
                + " SET active = 0, removed_by = ?, removed_at = ? WHERE id = ?",
                by, now, p.id());
    }

    /** Revoke every active warning against someone at once. */
    CompletableFuture<Integer> revokeAllWarnings(UUID uuid, String by) {
        // Warnings are not cached, so clearing them only touches the database.
        return db.update("UPDATE " + TABLE
                        + " SET active = 0, removed_by = ?, removed_at = ?"
                        + " WHERE target_uuid = ? AND type = 'WARN' AND active = 1",
                by, System.currentTimeMillis(), uuid.toString());
    }

    /* -------------------------------------------------------- ip tracking */

    void recordIp(UUID uuid, String name, String ip) {
        if (ip == null) {
            return;
        }
        // The key is the UUID and address pair, so a repeat sighting replaces the stored name and
        // last-seen time rather than adding a row.
        db.update("INSERT OR REPLACE INTO " + IPS
                        + " (uuid, name, ip, last_seen) VALUES (?, ?, ?, ?)",
                uuid.toString(), name, ip, System.currentTimeMillis());
    }

    /* -------------------------------------------------------------- read */

    CompletableFuture<List<Punishment>> history(UUID uuid) {
        return db.queryAsync("SELECT * FROM " + TABLE
                        + " WHERE target_uuid = ? ORDER BY id DESC",
                PunishmentStorage::map, uuid.toString());
    }

    CompletableFuture<List<Punishment>> warnings(UUID uuid) {
        return db.queryAsync("SELECT * FROM " + TABLE
                        + " WHERE target_uuid = ? AND type = 'WARN' ORDER BY id DESC",
                PunishmentStorage::map, uuid.toString());
    }

    /** Active warnings still in force: the number the thresholds compare against. */
    CompletableFuture<Integer> activeWarnings(UUID uuid) {
        // Revoked and expired warnings are left out of the count; an empty result counts as 0.
        return db.queryAsync("SELECT COUNT(*) FROM " + TABLE
                        + " WHERE target_uuid = ? AND type = 'WARN' AND active = 1"
                        + " AND (expires = 0 OR expires > ?)",
                rs -> rs.getInt(1), uuid.toString(), System.currentTimeMillis())
                .thenApply(list -> list.isEmpty() ? 0 : list.get(0));
    }

    CompletableFuture<Punishment> byId(int id) {
        return db.queryAsync("SELECT * FROM " + TABLE + " WHERE id = ?",
                PunishmentStorage::map, id).thenApply(list -> list.isEmpty() ? null : list.get(0));
    }

    /** The most recent address a player has been seen from. */
    String lastIp(UUID uuid) {
        // This is a blocking query that returns the newest address, or null if the player has
        // never been recorded.
        List<String> found = db.query("SELECT ip FROM " + IPS
                        + " WHERE uuid = ? ORDER BY last_seen DESC LIMIT 1",
                rs -> rs.getString(1), uuid.toString());
        return found.isEmpty() ? null : found.get(0);
    }

    /** Names of other accounts that share any recorded address with this player. */
    CompletableFuture<List<String>> alts(UUID uuid) {
        // Any shared address counts, and the player's own rows are excluded; DISTINCT keeps each
        // name once.
        return db.queryAsync("SELECT DISTINCT name FROM " + IPS
                        + " WHERE uuid != ? AND ip IN ("
                        + "SELECT ip FROM " + IPS + " WHERE uuid = ?)",
                rs -> rs.getString(1), uuid.toString(), uuid.toString());
    }

    private static Punishment map(ResultSet rs) throws SQLException {
        // An unknown type string is read back as WARN rather than failing the row.
        PunishmentType type = PunishmentType.parse(rs.getString("type"));
        String target = rs.getString("target_uuid");
        String staffUuid = rs.getString("staff_uuid");
        return new Punishment(rs.getInt("id"),
                type == null ? PunishmentType.WARN : type,
                uuid(target),
                rs.getString("target_name"),
                rs.getString("ip"),
                rs.getString("staff"),
                uuid(staffUuid),
                rs.getString("reason"),
                rs.getLong("created"),
                rs.getLong("expires"),
                rs.getInt("active") == 1,
                rs.getString("removed_by"),
                rs.getLong("removed_at"));
    }

    /**
     * A missing, empty or malformed UUID string becomes null instead of throwing.
     */
    private static UUID uuid(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
