/*
 * Holds one player's stored counters and settings together with values that last only for the
 * session. The constructor takes the stored values, `addKill` and `addDeath` keep the current and
 * best streak consistent, and `playtime` adds the time since the object was created. Settings are
 * plain strings; flags are stored as their `String.valueOf` form. `UserManager` uses the
 * package-private name setter, `storedPlaytime` and `settings` to load and save.
 */
package com.norsaria.user;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Cached information about one player: economy balance, PvP stats, playtime,
 * and arbitrary string key-value settings.
 */
public final class User {

    private final UUID uuid;
    private String name;

    // economy/stats
    private double balance;
    private int kills;
    private int deaths;
    private int bestStreak;
    private long playtime; // seconds

    private final long firstJoin;
    private final Map<String, String> settings = new HashMap<>();

    // transient session state
    private transient int streak;
    /**
     * Set when the object is created, so session time counts from load rather than from join.
     */
    private transient long sessionStart = System.currentTimeMillis();
    private transient Location backLocation;

    public User(final UUID uuid, final String name, final double balance, final int kills, final int deaths,
                final int bestStreak, final long playtime, final long firstJoin) {
        this.uuid = uuid;
        this.name = name;
        this.balance = balance;
        this.kills = kills;
        this.deaths = deaths;
        this.bestStreak = bestStreak;
        this.playtime = playtime;
        this.firstJoin = firstJoin;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    void name(final String name) {
        this.name = name;
    }

    public double balance() {
        return balance;
    }

    public void balance(final double balance) {
        this.balance = balance;
    }

    public int kills() {
        return kills;
    }

    public int deaths() {
        return deaths;
    }

    public int streak() {
        return streak;
    }

    public int bestStreak() {
        return bestStreak;
    }

    /**
     * Raises the best streak as soon as the current streak passes it, so it never lags the current
     * one.
     */
    public void addKill() {
        this.kills++;
        this.streak++;
        if (this.streak > this.bestStreak) {
            this.bestStreak = this.streak;
        }
    }

    public void addDeath() {
        this.deaths++;
        this.streak = 0;
    }

    /**
     * With zero deaths returns kills unrounded; otherwise 7 kills and 3 deaths give round(233.33)
     * = 233, divided by 100 is 2.33.
     */
    public double kdr() {
        return deaths == 0 ? kills : Math.round((kills * 100.0D / deaths)) / 100.0D;
    }

    /** Total playtime including the current session, in seconds. */
    public long playtime() {
        // The stored field never changes here, so stored 100 plus 2500 ms elapsed gives 102,
        // because integer division truncates.
        return playtime + (System.currentTimeMillis() - sessionStart) / 1000L;
    }

    /**
     * Saves the total including the session; the field itself stays at its loaded value, so saving
     * the same object repeatedly does not add the same session twice.
     */
    long storedPlaytime() {
        return playtime();
    }

    public long firstJoin() {
        return firstJoin;
    }

    public Location backLocation() {
        return backLocation;
    }

    public void backLocation(final Location location) {
        this.backLocation = location;
    }

    /** String key-value settings. */
    public String setting(final String key) {
        return settings.get(key);
    }

    public String settingOr(final String key, final String fallback) {
        return settings.getOrDefault(key, fallback);
    }

    public boolean flag(final String key, final boolean fallback) {
        final String value = settings.get(key);
        // Any stored text other than a case-insensitive "true" yields false, not the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    public void setSetting(final String key, final String value) {
        // A null value removes the key, so the map never holds null values.
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    public void setFlag(final String key, final boolean value) {
        settings.put(key, String.valueOf(value));
    }

    /**
     * Returns the live map; the manager fills it on load and snapshots it on save.
     */
    Map<String, String> settings() {
        return settings;
    }
}
