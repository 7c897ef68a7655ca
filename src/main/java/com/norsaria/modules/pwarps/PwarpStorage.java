package com.norsaria.modules.pwarps;

import com.norsaria.database.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;

/**
 * Database + cache for warps and ratings.
 * <p>
 * Changes are made in memory; {@link #markDirty markDirty} queues the row to
 * be re-written during {@link #flush}, while structural changes
 * (create/rename/delete) save immediately. {@link #flush} checks the dirty
 * set's ids against the live map, so a removed warp is simply skipped.
 */
final class PwarpStorage {

    private final Database db;

    /** Case-insensitive, lowercase name -> warp. */
    private final Map<String, PlayerWarp> byName = new LinkedHashMap<>();

    /** Id -> warp, the dirty set's reference-liveness check. */
    private final Map<String, PlayerWarp> byId = new HashMap<>();

    /** Warp ids whose rows need re-writing on the next flush. */
    private final Set<String> dirty = new LinkedHashSet<>();

    PwarpStorage(Database db) {
        this.db = db;
    }

    void createTables() {
        db.createTable("CREATE TABLE IF NOT EXISTS pwarps_warps ("
                + "id TEXT PRIMARY KEY, name TEXT NOT NULL, owner TEXT NOT NULL, owner_name TEXT, "
                + "location TEXT NOT NULL, icon TEXT, description TEXT, category TEXT, "
                + "locked INTEGER NOT NULL DEFAULT 0, fee REAL NOT NULL DEFAULT 0, "
                + "visits INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL, "
                + "owner_active INTEGER NOT NULL)");
        db.createTable("CREATE TABLE IF NOT EXISTS pwarps_ratings ("
                + "warp TEXT NOT NULL, player TEXT NOT NULL, stars INTEGER NOT NULL, "
                + "PRIMARY KEY (warp, player))");
    }

    /**
     * Clears the dirty set as well, so changes not yet flushed are discarded and the database rows
     * win.
     */
    void load() {
        byName.clear();
        byId.clear();
        dirty.clear();
        List<PlayerWarp> warps = db.query(
                "SELECT id, name, owner, owner_name, location, icon, description, category, "
                        + "locked, fee, visits, created, owner_active FROM pwarps_warps",
                rs -> {
                    // Column 12 (created) goes into the constructor; the other columns are applied
                    // through setters below.
                    PlayerWarp warp = new PlayerWarp(rs.getString(1), rs.getString(2),
                            UUID.fromString(rs.getString(3)), rs.getString(4), rs.getString(5),
                            rs.getLong(12));
                    String icon = rs.getString(6);
                    // An unknown icon name leaves the warp without an icon.
                    warp.icon(icon == null ? null : Material.matchMaterial(icon));
                    String description = rs.getString(7);
                    if (description != null && !description.isEmpty()) {
                        // The -1 limit keeps trailing empty lines, so "a\n\nb\n" gives ["a", "",
                        // "b", ""]. An empty stored string means no description.
                        warp.description(Arrays.asList(description.split("\n", -1)));
                    }
                    warp.category(rs.getString(8));
                    warp.locked(rs.getInt(9) != 0);
                    warp.fee(rs.getDouble(10));
                    warp.visits(rs.getInt(11));
                    warp.ownerActive(rs.getLong(13));
                    return warp;
                });
        for (PlayerWarp warp : warps) {
            // A skipped duplicate never enters byId either, so its ratings are dropped below and
            // it is never flushed. Its row stays in the table.
            if (byName.containsKey(warp.key())) continue; // duplicate name (case) - keep the first
            byName.put(warp.key(), warp);
            byId.put(warp.id(), warp);
        }
        db.query("SELECT warp, player, stars FROM pwarps_ratings", rs -> {
            PlayerWarp warp = byId.get(rs.getString(1));
            if (warp != null) {
                warp.ratings().put(UUID.fromString(rs.getString(2)),
                        Math.max(1, Math.min(5, rs.getInt(3)))); // clamp to 1..5
            }
            return null;
        });
    }

    // ---- read access --------------------------------------------------------------

    PlayerWarp get(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    Collection<PlayerWarp> all() {
        // This is a live view of the map, not a copy, so the map must not be changed while a
        // caller iterates it.
        return byName.values();
    }

    /** Warp names, exactly as stored. Rebuilt per call. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (PlayerWarp warp : byName.values()) names.add(warp.name());
        return names;
    }

    /** A player's warps. */
    List<PlayerWarp> ownedBy(UUID owner) {
        List<PlayerWarp> list = new ArrayList<>();
        for (PlayerWarp warp : byName.values()) {
            if (warp.isOwner(owner)) list.add(warp);
        }
        return list;
    }

    /** Whether this warp instance is still registered. */
    boolean exists(PlayerWarp warp) {
        // This compares identity, so a stale instance with the same id (for example one held from
        // before load()) reports false.
        return byId.get(warp.id()) == warp;
    }

    // ---- mutation (write-behind discipline) -------------------------------------------

    /** Registers a warp and saves it immediately. */
    void add(PlayerWarp warp) {
        // A warp already registered under the same lowercase name is replaced in byName only.
        byName.put(warp.key(), warp);
        byId.put(warp.id(), warp);
        save(warp);
    }

    /** Re-keys a renamed warp and persists it (structural). */
    void rename(PlayerWarp warp, String newName) {
        // The old key must be removed before renaming, because key() changes with the name;
        // otherwise a stale entry would remain.
        byName.remove(warp.key());
        warp.name(newName);
        byName.put(warp.key(), warp);
        save(warp);
    }

    /** Drops the warp and its ratings (structural). */
    void remove(PlayerWarp warp) {
        byName.remove(warp.key());
        byId.remove(warp.id());
        // Undirtying here stops a later flush from writing the deleted row back.
        dirty.remove(warp.id());
        db.update("DELETE FROM pwarps_warps WHERE id = ?", warp.id());
        db.update("DELETE FROM pwarps_ratings WHERE warp = ?", warp.id());
    }

    /** Records (or revises) one player's rating - written through immediately. */
    void rate(PlayerWarp warp, UUID player, int stars) {
        // The star value is stored as given; ratings live in their own table, so no warp row is
        // dirtied.
        warp.ratings().put(player, stars);
        db.update("INSERT OR REPLACE INTO pwarps_ratings (warp, player, stars) VALUES (?, ?, ?)",
                warp.id(), player.toString(), stars);
    }

    /** Queues a warp whose mutable state changed (visits, lock, description, ...) for the next flush. */
    void markDirty(PlayerWarp warp) {
        dirty.add(warp.id());
    }

    void save(PlayerWarp warp) {
        // A full row write makes any queued flush for this warp redundant.
        dirty.remove(warp.id());
        db.update("INSERT OR REPLACE INTO pwarps_warps (id, name, owner, owner_name, location, icon, "
                        + "description, category, locked, fee, visits, created, owner_active) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                params(warp));
    }

    /**
     * Writes every dirty warp.
     *
     * @param sync {@code true} to write synchronously (see
     *             {@code Database#updateSync}).
     */
    void flush(boolean sync) {
        if (dirty.isEmpty()) return;
        // The ids are snapshotted and the set cleared first, so a warp marked while writing is
        // queued for the next flush.
        List<String> ids = new ArrayList<>(dirty);
        dirty.clear();
        for (String id : ids) {
            PlayerWarp warp = byId.get(id);
            if (warp == null) continue; // deleted after being marked
            if (sync) {
                db.updateSync("INSERT OR REPLACE INTO pwarps_warps (id, name, owner, owner_name, "
                                + "location, icon, description, category, locked, fee, visits, created, "
                                + "owner_active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        params(warp));
            } else {
                db.update("INSERT OR REPLACE INTO pwarps_warps (id, name, owner, owner_name, location, "
                                + "icon, description, category, locked, fee, visits, created, owner_active) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        params(warp));
            }
        }
    }

    private static Object[] params(PlayerWarp warp) {
        // The value order must match the column list of every INSERT above. An empty description
        // joins to "", which load() reads back as no description.
        return new Object[]{
                warp.id(), warp.name(), warp.owner().toString(), warp.ownerName(),
                warp.rawLocation(),
                warp.icon() == null ? null : warp.icon().name(),
                String.join("\n", warp.description()),
                warp.category(),
                warp.locked() ? 1 : 0,
                warp.fee(),
                warp.visits(),
                warp.created(),
                warp.ownerActive()
        };
    }
}
