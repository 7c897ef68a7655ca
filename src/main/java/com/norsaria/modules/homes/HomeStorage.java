package com.norsaria.modules.homes;

import com.norsaria.NorsaRia;
import com.norsaria.database.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/** SQLite persistence for homes, with a per-player cache. */
final class HomeStorage {

    /** One raw database row; the icon is decoded later in toMap. */
    private record Row(UUID owner, String name, String world, double x, double y, double z,
                       float yaw, float pitch, String icon, long created) {}

    /**
     * Rows come oldest first, and toMap keeps that order, so the menu lists homes in creation
     * order.
     */
    private static final String SELECT = "SELECT uuid, name, world, x, y, z, yaw, pitch, icon, created FROM homes_homes WHERE uuid = ? ORDER BY created";

    private final NorsaRia plugin;
    private final Database db;
    /**
     * A missing entry means the player is not loaded, while an empty map means loaded with no
     * homes. The values are the synchronized maps built by toMap.
     */
    private final Map<UUID, Map<String, Home>> cache = new ConcurrentHashMap<>();

    HomeStorage(NorsaRia plugin) {
        this.plugin = plugin;
        this.db = plugin.database();
    }

    /** The cache/storage key of a home name — matching is case-insensitive, like the SQL COLLATE. */
    static String key(String name) {
        // Locale.ROOT keeps keys from changing with the server's default locale, where
        // lower-casing some letters gives other characters.
        return name.toLowerCase(Locale.ROOT);
    }

    void init() {
        db.createTable("""
            CREATE TABLE IF NOT EXISTS homes_homes (
                uuid TEXT NOT NULL,
                name TEXT NOT NULL COLLATE NOCASE,
                world TEXT NOT NULL,
                x REAL, y REAL, z REAL,
                yaw REAL, pitch REAL,
                icon TEXT,
                created INTEGER,
                PRIMARY KEY (uuid, name)
            )""");
    }

    /** Loads a player's homes synchronously into the cache. */
    void loadSync(UUID uuid) {
        // This blocks the calling thread on the query and always replaces whatever map is cached.
        cache.put(uuid, toMap(db.query(SELECT, HomeStorage::row, uuid.toString())));
    }

    void loadAsync(UUID uuid) {
        // This only warms the cache. With the empty callback it does nothing when the player is
        // already cached.
        homes(uuid, homes -> { });
    }

    void unload(UUID uuid) {
        cache.remove(uuid);
    }

    /** Drops the whole cache; the next access re-reads from the database. */
    void clear() {
        cache.clear();
    }

    /** The cached homes of a player without touching disk; empty when not yet loaded. */
    Map<String, Home> cached(UUID uuid) {
        Map<String, Home> homes = cache.get(uuid);
        return homes == null ? Collections.emptyMap() : homes;
    }

    /** Whether the homes of this player are already in the cache. */
    boolean isLoaded(UUID uuid) {
        return cache.containsKey(uuid);
    }

    /**
     * Hands a player's homes to the callback; when not cached they are loaded asynchronously
     * and delivered on the main thread.
     */
    void homes(UUID uuid, Consumer<Map<String, Home>> callback) {
        Map<String, Home> cached = cache.get(uuid);
        if (cached != null) {
            callback.accept(cached);
            return;
        }
        // The callback runs only when the query completes normally, and always on the main thread,
        // where the cache is re-checked.
        db.queryAsync(SELECT, HomeStorage::row, uuid.toString()).thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () -> {
            // Another load may have filled the cache in the meantime.
            Map<String, Home> homes = cache.get(uuid);
            if (homes == null) {
                homes = toMap(rows);
                // Only cache players that are still online, so late results do not leak entries.
                if (Bukkit.getPlayer(uuid) != null) {
                    // An offline player's homes still reach the callback, but they are not cached.
                    cache.put(uuid, homes);
                }
            }
            callback.accept(homes);
        }));
    }

    void save(Home home) {
        Map<String, Home> map = cache.get(home.owner());
        if (map != null) {
            // The cache is updated before the write is queued, so later reads see the change at
            // once. Players who are not loaded are written to the database only.
            map.put(home.key(), home);
        }
        // Name has NOCASE collation in the primary key, so saving "Home" replaces an existing
        // "home" row, just as home.key() replaces the cache entry.
        db.update("""
                INSERT OR REPLACE INTO homes_homes (uuid, name, world, x, y, z, yaw, pitch, icon, created)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                home.owner().toString(), home.name(), home.world(), home.x(), home.y(),
                home.z(), home.yaw(), home.pitch(), encode(home.icon()), home.created());
    }

    void delete(Home home) {
        Map<String, Home> map = cache.get(home.owner());
        if (map != null) {
            map.remove(home.key());
        }
        // The NOCASE collation makes this match the stored name whatever its case.
        db.update("DELETE FROM homes_homes WHERE uuid = ? AND name = ?",
                home.owner().toString(), home.name());
    }

    private static Row row(ResultSet rs) throws SQLException {
        // Column indexes follow the column order in SELECT, so both must change together.
        return new Row(UUID.fromString(rs.getString(1)), rs.getString(2), rs.getString(3),
                rs.getDouble(4), rs.getDouble(5), rs.getDouble(6),
                rs.getFloat(7), rs.getFloat(8), rs.getString(9), rs.getLong(10));
    }

    /** Builds a cache map in row order, keyed by the home {@linkplain Home#key key}. */
    private Map<String, Home> toMap(List<Row> rows) {
        Map<String, Home> map = Collections.synchronizedMap(new LinkedHashMap<>());
        for (Row r : rows) {
            Home home = new Home(r.owner(), r.name(), r.world(), r.x(), r.y(), r.z(),
                    r.yaw(), r.pitch(), decode(r.icon()), r.created());
            map.put(home.key(), home);
        }
        return map;
    }

    private static String encode(ItemStack item) {
        // A missing icon is stored as SQL NULL, which decode turns back into null.
        return item == null ? null : Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    private ItemStack decode(String data) {
        // An empty string is treated like NULL, meaning no custom icon.
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
        } catch (Exception e) {
            // An unreadable icon must not break the home — fall back to the default item.
            plugin.getLogger().log(Level.FINE, "Invalid home icon, using default", e);
            return null;
        }
    }
}
