/*
 * Holds every warp in memory, keyed by its lower-cased key, and mirrors the map to one YAML file
 * with one subsection per key under warps. load replaces the map from disk. add, remove and rename
 * change the map and rewrite the whole file at once. In-place edits to a Warp reach disk only
 * through save, or through saveIfDirty after markDirty. Icons are stored as Base64 of the item's
 * serialized bytes.
 */
package com.norsaria.modules.warps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Yaml-backed persistence for every warp.
 *
 * <p>Warps are kept sorted by key. Adding, removing and renaming save to disk
 * immediately; other changes can be flagged via {@link #markDirty()} and written
 * later by {@link #saveIfDirty()}.
 */
final class WarpStorage {

    private final File file;
    private final Logger logger;
    /**
     * TreeMap keeps all() and names() in ascending key order.
     */
    private final Map<String, Warp> warps = new TreeMap<>();
    /**
     * Set by markDirty and cleared only by a save that succeeds.
     */
    private boolean dirty;

    WarpStorage(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    // --- persistence -----------------------------------------------------

    void load() {
        // Cleared first so that warps deleted from the file do not survive a reload.
        warps.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("warps");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            // Entries without a location are skipped entirely.
            if (s == null || s.getString("location") == null) continue;
            // Missing fields fall back to defaults: the YAML id as name, "?" as creator and the
            // current time as creation time.
            Warp warp = new Warp(
                    s.getString("name", id),
                    s.getString("location"),
                    s.getString("creator", "?"),
                    s.getLong("created", System.currentTimeMillis()));
            warp.icon(decode(s.getString("icon")));
            warp.description(s.getStringList("description"));
            warp.slot(s.getInt("slot", -1));
            warp.visits(s.getInt("visits", 0));
            // The map key is the lower-cased name, not the YAML id, so two entries whose names
            // differ only in case leave just one in the map.
            warps.put(warp.key(), warp);
        }
    }

    void save() {
        // A fresh configuration is built each time, so the file holds exactly the current map and
        // nothing removed from it.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Warp warp : warps.values()) {
            String path = "warps." + warp.key() + ".";
            yaml.set(path + "name", warp.name());
            yaml.set(path + "location", warp.rawLocation());
            // A warp without an icon encodes to null, and decode reads a missing icon back as
            // null.
            yaml.set(path + "icon", encode(warp.icon()));
            yaml.set(path + "description", warp.description());
            yaml.set(path + "slot", warp.slot());
            yaml.set(path + "creator", warp.creator());
            yaml.set(path + "created", warp.created());
            yaml.set(path + "visits", warp.visits());
        }
        try {
            yaml.save(file);
            dirty = false;
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save warps.yml", e);
        }
    }

    /** Flags the store as changed so the next {@link #saveIfDirty()} writes it. */
    void markDirty() {
        dirty = true;
    }

    void saveIfDirty() {
        if (dirty) save();
    }

    // --- queries ---------------------------------------------------------

    Warp get(String name) {
        // Lookup ignores case; a null name returns null instead of throwing.
        return name == null ? null : warps.get(name.toLowerCase(Locale.ROOT));
    }

    Collection<Warp> all() {
        // Returns the map's live value view, not a copy.
        return warps.values();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Warp warp : warps.values()) names.add(warp.name());
        return names;
    }

    void add(Warp warp) {
        warps.put(warp.key(), warp);
        save();
    }

    void remove(Warp warp) {
        warps.remove(warp.key());
        save();
    }

    /** Replaces the display name (and so the lookup key) of {@code warp}. */
    void rename(Warp warp, String newName) {
        // The entry must be removed under the old key before the name changes, because key() is
        // derived from the name. Any warp already stored under the new key is replaced.
        warps.remove(warp.key());
        warp.name(newName);
        warps.put(warp.key(), warp);
        save();
    }

    // --- icon serialization ---------------------------------------------

    private static String encode(ItemStack item) {
        return item == null ? null : Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    private ItemStack decode(String data) {
        // Absent or empty data means no icon.
        if (data == null || data.isEmpty()) return null;
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
        } catch (Exception e) {
            logger.log(Level.FINE, "Invalid warp icon", e);
            return null;
        }
    }
}
