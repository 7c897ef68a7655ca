package com.norsaria.modules.holograms;

import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/**
 * One hologram's configuration plus its live render state.
 */
final class Hologram {

    final String id;
    private String location;
    List<String> lines = new ArrayList<>();
    Display.Billboard billboard = Display.Billboard.CENTER;
    TextDisplay.TextAlignment alignment = TextDisplay.TextAlignment.CENTER;
    String background = "none";
    boolean shadow = true;
    boolean seeThrough = false;
    float scale = 1F;
    double lineSpacing = 0.28D;
    int updateInterval = 20;
    double viewRange = 48D;
    String leaderboard;
    int leaderboardSize = 10;
    /** Spawned entities of this hologram. */
    final List<HologramRenderer.Spawned> spawned = new ArrayList<>();
    /** Set while the hologram is considered rendered. */
    boolean active;
    /** Per-line kinds matching {@link #spawned}. */
    List<HoloLine.Kind> layout = List.of();

    long lastUpdate;

    private Location cached;

    Hologram(String id, String location) {
        this.id = id;
        this.location = location;
    }

    /**
     * The parsed anchor, cached and re-parsed when the cached world is missing
     * or unloaded.
     *
     * @return a copy of the {@link Location}, or null if the stored string is invalid
     */
    Location location() {
        // Re-parses when the cached world is gone or unloaded, so a reloaded world is looked up
        // again.
        if (cached == null || !cached.isWorldLoaded()) {
            cached = Locations.parse(location);
        }
        // Callers get a copy and can modify it without touching the cache.
        return cached == null ? null : cached.clone();
    }

    String locationRaw() {
        return location;
    }

    void location(Location location) {
        this.location = Locations.serialize(location);
        // Forces the next location() call to parse the new string.
        this.cached = null;
    }

    /** The world segment of the location, without parsing the whole string. */
    String worldName() {
        // Returns the text before the first ';', or "" when the location is null or contains no
        // ';'.
        int index = location == null ? -1 : location.indexOf(';');
        return index < 0 ? "" : location.substring(0, index);
    }

    boolean isLeaderboard() {
        return leaderboard != null && !leaderboard.isEmpty();
    }

    boolean isSpawned() {
        // Once active with entities, this follows the first entity's validity. With no entities,
        // it returns active alone.
        return active && !spawned.isEmpty() ? spawned.get(0).entity().isValid() : active;
    }

    /** Copies look/content settings. */
    void copyFrom(Hologram other) {
        // Copies content and look only. The id, location and render state (spawned, active,
        // layout) stay unchanged.
        this.lines = new ArrayList<>(other.lines);
        this.billboard = other.billboard;
        this.alignment = other.alignment;
        this.background = other.background;
        this.shadow = other.shadow;
        this.seeThrough = other.seeThrough;
        this.scale = other.scale;
        this.lineSpacing = other.lineSpacing;
        this.updateInterval = other.updateInterval;
        this.viewRange = other.viewRange;
        this.leaderboard = other.leaderboard;
        this.leaderboardSize = other.leaderboardSize;
    }
}
