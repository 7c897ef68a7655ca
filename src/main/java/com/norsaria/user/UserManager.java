/*
 * Caches players' `User` objects keyed by UUID and keeps them in two SQLite tables, one row per
 * player plus one row per setting. Users enter the cache at init for players already online, on
 * allowed pre-login, or on demand through `get`; they leave on quit or in the periodic save once
 * offline. Work on the same player is serialized through 64 shared lock objects chosen by UUID
 * hash, because pre-login runs off the main thread while quit, join and the timer run on it. Each
 * save updates the user row, deletes that player's settings rows and reinserts the current set,
 * either queued through `db.update` or immediate through `updateSync`. `init` must run before
 * anything else, since it creates the tables and starts the timer.
 */
package com.norsaria.user;

import com.norsaria.NorsaRia;
import com.norsaria.database.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads, caches, and persists {@link User} data in SQLite. Reads happen on
 * pre-login; saves happen async on quit and periodically, sync on disable.
 */
public final class UserManager implements Listener {

    private final NorsaRia plugin;
    private final Database db;
    /**
     * Concurrent because the async pre-login thread writes while main-thread code reads.
     */
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    private final Object[] locks = new Object[64];
    /**
     * `floorMod` keeps the index in 0..63 even for negative hash codes, so a hash of -1 picks slot
     * 63; different UUIDs may share a lock, which only adds waiting.
     */
    public Object lock(final UUID uuid) { return locks[java.lang.Math.floorMod(uuid.hashCode(), locks.length)]; }

    public UserManager(final NorsaRia plugin) {
        this.plugin = plugin;
        this.db = plugin.database();

        // Filled before any `lock` call, since synchronizing on a null slot would throw.
        for (int i = 0; i < locks.length; i++)
        {
            locks[i] = new Object();
        }
    }

    public void init() {
        db.createTable("CREATE TABLE IF NOT EXISTS users ("
                + "uuid TEXT PRIMARY KEY, name TEXT, balance REAL DEFAULT 0, kills INTEGER DEFAULT 0, "
                + "deaths INTEGER DEFAULT 0, best_streak INTEGER DEFAULT 0, playtime INTEGER DEFAULT 0, "
                + "first_join INTEGER, last_seen INTEGER)");
        db.createTable("CREATE TABLE IF NOT EXISTS user_settings ("
                + "uuid TEXT, skey TEXT, svalue TEXT, PRIMARY KEY (uuid, skey))");
        db.createTable("CREATE INDEX IF NOT EXISTS idx_users_name ON users(name)");
        // Load players that are already online.
        for (final Player online : Bukkit.getOnlinePlayers()) {
            // Players online at init are loaded now, because their pre-login events have already
            // passed.
            users.put(online.getUniqueId(), load(online.getUniqueId(), online.getName()));
        }
        // 6000 ticks is five minutes at 20 ticks per second, for both the first delay and the
        // period.
        Bukkit.getScheduler().runTaskTimer(plugin, this::periodicSave, 6000L, 6000L); // every 5 min
    }

    // ---- lookups ---------------------------------------------------------

    public User get(final Player player) {
        // The lock-free hit path; on a miss the lock and `computeIfAbsent` ensure only one load
        // per UUID, even against a concurrent pre-login.
        final User cached = users.get(player.getUniqueId());
        if (cached != null)
        {
            return cached;
        }

        synchronized (lock(player.getUniqueId())) {
            return users.computeIfAbsent(player.getUniqueId(), id -> load(id, player.getName()));
        }
    }

    /**
     * Returns the user only if it's already in memory, without loading it from
     * the database.
     */
    public User getIfLoaded(final UUID uuid) {
        return users.get(uuid);
    }

    public Collection<User> online() {
        return users.values();
    }

    /** Loads a user record for an offline player. */
    public User loadOffline(final UUID uuid) {
        final User cached = users.get(uuid);
        if (cached != null) return cached;
        // Does not put the result into the cache, and `map` loads no settings, so the returned
        // user's settings are empty; returns null when no row exists.
        final List<User> found = db.query("SELECT * FROM users WHERE uuid = ?", this::map, uuid.toString());
        return found.isEmpty() ? null : found.get(0);
    }

    /** Resolves a player name to a UUID, preferring online players. */
    public UUID findUuid(final String name) {
        // Tries an exact online name first, then a case-insensitive database match, then the
        // server's offline cache; returns null if all three miss.
        final Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        final List<String> ids = db.query("SELECT uuid FROM users WHERE LOWER(name) = LOWER(?) LIMIT 1", rs -> rs.getString(1), name);
        if (!ids.isEmpty()) return UUID.fromString(ids.get(0));
        final OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached == null ? null : cached.getUniqueId();
    }

    // ---- persistence -----------------------------------------------------

    private User load(final UUID uuid, final String name) {
        final List<User> found = db.query("SELECT * FROM users WHERE uuid = ?", this::map, uuid.toString());
        final User user;
        // A missing row is created with the configured starting balance; "OR IGNORE" keeps any row
        // that was inserted first.
        if (found.isEmpty()) {
            final double start = plugin.getConfig().getDouble("economy.starting-balance", 0.0D);
            final long now = System.currentTimeMillis();
            db.updateSync("INSERT OR IGNORE INTO users (uuid, name, balance, first_join, last_seen) VALUES (?, ?, ?, ?, ?)",
                    uuid.toString(), name, start, now, now);
            user = new User(uuid, name, start, 0, 0, 0, 0L, now);
        } else {
            user = found.get(0);
            user.name(name);
        }
        // The callback fills the settings map and returns null, so the resulting list is
        // discarded.
        db.query("SELECT skey, svalue FROM user_settings WHERE uuid = ?", rs -> {
            user.settings().put(rs.getString(1), rs.getString(2));
            return null;
        }, uuid.toString());
        return user;
    }

    private User map(final ResultSet rs) throws SQLException {
        return new User(
                UUID.fromString(rs.getString("uuid")),
                rs.getString("name"),
                rs.getDouble("balance"),
                rs.getInt("kills"),
                rs.getInt("deaths"),
                rs.getInt("best_streak"),
                rs.getLong("playtime"),
                rs.getLong("first_join"));
    }

    private void save(final User user, final boolean sync) {
        // Values follow the placeholders in order, with the UUID last for the WHERE clause.
        final Object[] params = {user.name(), user.balance(), user.kills(), user.deaths(), user.bestStreak(),
                user.storedPlaytime(), System.currentTimeMillis(), user.uuid().toString()};
        final String sql = "UPDATE users SET name = ?, balance = ?, kills = ?, deaths = ?, best_streak = ?, playtime = ?, last_seen = ? WHERE uuid = ?";
        if (sync) {
            db.updateSync(sql, params);
        } else {
            db.update(sql, params);
        }
        // settings: replace the whole set
        final String clear = "DELETE FROM user_settings WHERE uuid = ?";
        // Deleting before reinserting means removed settings disappear from the table too.
        if (sync) {
            db.updateSync(clear, user.uuid().toString());
        } else {
            db.update(clear, user.uuid().toString());
        }
        // Iterates a copy, so a setting changed during the loop does not disturb the iteration.
        for (final Map.Entry<String, String> entry : Map.copyOf(user.settings()).entrySet()) {
            final String upsert = "INSERT OR REPLACE INTO user_settings (uuid, skey, svalue) VALUES (?, ?, ?)";
            if (sync) {
                db.updateSync(upsert, user.uuid().toString(), entry.getKey(), entry.getValue());
            } else {
                db.update(upsert, user.uuid().toString(), entry.getKey(), entry.getValue());
            }
        }
    }

    /** Saves everyone asynchronously. */
    public void saveAllAsync() {
        users.values().forEach(user -> save(user, false));
    }

    // Saves every cached user and drops those that are no longer online.
    private void periodicSave() {
        for (User user : users.values()) {
            // Holding the player's lock keeps a pre-login or quit for the same UUID from
            // interleaving with this save and eviction.
            synchronized(lock(user.uuid())) {
                save(user, false);
                if(Bukkit.getPlayer(user.uuid()) == null)
                {
                    // Two-argument remove only drops the entry if it still maps to this object, so
                    // a user replaced by a newer load stays cached.
                    users.remove(user.uuid(), user);
                }
            }
        }
    }

    /** Saves everyone synchronously. */
    public void saveAllSync() {
        users.values().forEach(user -> save(user, true));
    }

    // ---- events ----------------------------------------------------------

    // Load the player here, before login completes, so the rest of the server
    // usually finds them already in memory; get(Player) still covers a miss.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(final AsyncPlayerPreLoginEvent event) {
        // Skip denied logins - load() would INSERT a row for them.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        final UUID uuid = event.getUniqueId();

        // The same lock `get`, `onQuit` and `periodicSave` use for this UUID.
        synchronized(lock(uuid))
        {
            // An entry left for a player who is not online is saved synchronously first, so the
            // following load reads its latest values.
            final User prevCache = users.get(uuid);
            if (prevCache != null)
            {
                // Don't replace the cached User while the player is still online.
                if (Bukkit.getPlayer(uuid) != null)
                {
                    return;
                }

                // Save their old data before it is replaced.
                save(prevCache, true);
            }

            // replace or insert the new User.
            users.put(uuid, load(uuid, event.getName()));
        }
    }

    /**
     * LOWEST runs first among join handlers, so the user is cached before other listeners ask for
     * it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        get(event.getPlayer()); // ensure loaded
    }

    /**
     * MONITOR runs last, so other quit handlers still find the cached user.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();
        synchronized(lock(uuid)) {
            // The user is removed under the lock and then saved as the removed object; the save is
            // queued rather than immediate.
            final User user = users.remove(uuid);
            if (user != null)
            {
                save(user, false);
            }
        }
    }

    /** True within five seconds of the player's first join. */
    public boolean isFirstJoin(final Player player) {
        // Compares milliseconds, so it is true only if the record was created within 5000 ms;
        // `get` may load the user first.
        return System.currentTimeMillis() - get(player).firstJoin() < 5000L;
    }
}
