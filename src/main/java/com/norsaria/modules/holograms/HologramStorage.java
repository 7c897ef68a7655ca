/*
 * Keeps holograms in memory keyed by id in insertion order, and loads them from and saves them to
 * a YAML file. load replaces the map with the file's holograms section, clamping numeric settings
 * and falling back on unknown enum names; an entry that throws is logged and skipped. save
 * rewrites the whole file from the map, so only what is in memory survives. all returns the map's
 * live view, not a copy, so callers must not add or remove holograms while iterating it.
 */
package com.norsaria.modules.holograms;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

/** holograms.yml — the persistent source of truth for every hologram. */
final class HologramStorage {

    private final File file;
    private final Logger log;
    /**
     * Insertion order decides the order of all(), ids() and the saved file.
     */
    private final Map<String, Hologram> holograms = new LinkedHashMap<>();

    HologramStorage(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    void load() {
        holograms.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("holograms");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            // Entries with no location are skipped without a warning.
            if (s == null || s.getString("location") == null) continue;
            try {
                // Ids are lower-cased so that get and remove, which also lower-case, find them.
                Hologram h = new Hologram(id.toLowerCase(Locale.ROOT), s.getString("location"));
                h.lines = new ArrayList<>(s.getStringList("lines"));
                h.billboard = billboard(s.getString("billboard"), Display.Billboard.CENTER);
                h.alignment = alignment(s.getString("alignment"), TextDisplay.TextAlignment.CENTER);
                h.background = s.getString("background", "none"); // none = transparent (the default)
                h.shadow = s.getBoolean("shadow", true);
                h.seeThrough = s.getBoolean("see-through", false);
                // Out-of-range values are clamped rather than rejected: scale 20 loads as 10, and
                // line spacing 0.01 as 0.05.
                h.scale = (float) clamp(s.getDouble("scale", 1.0), 0.1, 10);
                h.lineSpacing = clamp(s.getDouble("line-spacing", 0.28), 0.05, 3);
                // Read as an int, clamped to 1 to 72000 ticks, then cast back.
                h.updateInterval = (int) clamp(s.getInt("update-interval", 20), 1, 72000);
                h.viewRange = clamp(s.getDouble("view-range", 48), 2, 512);
                h.leaderboard = s.getString("leaderboard.type");
                // Size is read and clamped to 1 to 50 even when no leaderboard type is set.
                h.leaderboardSize = (int) clamp(s.getInt("leaderboard.size", 10), 1, 50);
                holograms.put(h.id, h);
            } catch (Exception e) {
                log.warning("[holograms] Could not load hologram '" + id + "': " + e.getMessage());
            }
        }
    }

    void save() {
        // A fresh document means holograms removed from the map disappear from the file.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Hologram h : holograms.values()) {
            String p = "holograms." + h.id + ".";
            yaml.set(p + "location", h.locationRaw());
            yaml.set(p + "lines", h.lines);
            yaml.set(p + "billboard", h.billboard.name());
            yaml.set(p + "alignment", h.alignment.name());
            yaml.set(p + "background", h.background);
            yaml.set(p + "shadow", h.shadow);
            yaml.set(p + "see-through", h.seeThrough);
            // The float scale is widened so it is saved as a double.
            yaml.set(p + "scale", (double) h.scale);
            yaml.set(p + "line-spacing", h.lineSpacing);
            yaml.set(p + "update-interval", h.updateInterval);
            yaml.set(p + "view-range", h.viewRange);
            // Leaderboard keys are written only for leaderboard holograms.
            if (h.isLeaderboard()) {
                yaml.set(p + "leaderboard.type", h.leaderboard);
                yaml.set(p + "leaderboard.size", h.leaderboardSize);
            }
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is logged, not thrown, so callers cannot tell the save failed.
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }

    static Display.Billboard billboard(String name, Display.Billboard fallback) {
        if (name == null) return fallback;
        try {
            return Display.Billboard.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    static TextDisplay.TextAlignment alignment(String name, TextDisplay.TextAlignment fallback) {
        if (name == null) return fallback;
        try {
            return TextDisplay.TextAlignment.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    static double clamp(double value, double min, double max) {
        // Pins value between the bounds: clamp(0.02, 0.05, 3) gives 0.05.
        return Math.max(min, Math.min(max, value));
    }

    // ----- registry -----

    Hologram get(String id) {
        // A null id gives null instead of throwing.
        return id == null ? null : holograms.get(id.toLowerCase(Locale.ROOT));
    }

    Collection<Hologram> all() {
        return holograms.values();
    }

    List<String> ids() {
        // Returns a snapshot copy, safe to hold while holograms are added or removed.
        return List.copyOf(holograms.keySet());
    }

    void add(Hologram hologram) {
        // Stored under the id exactly as given, so callers must pass a lower-case id for get and
        // remove to find it.
        holograms.put(hologram.id, hologram);
    }

    Hologram remove(String id) {
        // id must not be null.
        return holograms.remove(id.toLowerCase(Locale.ROOT));
    }
}
