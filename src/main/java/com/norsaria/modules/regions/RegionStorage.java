/*
 * Loads and saves regions.yml, covering cuboid regions and per-world global flag sets. load
 * replaces the contents of the two maps passed in. Saves first turn the state into a YAML string
 * on the caller's thread, then write it to a temp file and move it over the target. A rising
 * version counter and the last-written id, both guarded by writeLock, keep an older snapshot from
 * replacing a newer file. saveSync rewrites only when some issued snapshot has not reached the
 * disk.
 */
package com.norsaria.modules.regions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * regions.yml persistence: cuboid regions and per-world global flags; version-tagged async
 * saves. Every load clears the target maps first, so reloads cannot duplicate entries.
 */
final class RegionStorage {

    private final Plugin plugin;
    private final File file;

    /** Monotonic snapshot counter: a late-running async write must never overwrite a newer file. */
    private final AtomicLong version = new AtomicLong();
    /**
     * Guards written and serialises the file writes, so an async write and a sync write never
     * share the temp file at once.
     */
    private final Object writeLock = new Object();
    /**
     * Id of the last snapshot that was moved into place; it is compared with version to find
     * unwritten changes and stale snapshots.
     */
    private long written;

    RegionStorage(Plugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    /** Replaces the contents of both maps with what is on disk. */
    void load(Map<String, Region> regions, Map<String, Region> globals) {
        // Because the maps are cleared first, a file with no regions or globals sections leaves
        // both maps empty.
        regions.clear();
        globals.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection root = yaml.getConfigurationSection("regions");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(id);
                // Sections without a world are skipped without a warning. The name defaults to the
                // section id, and missing coordinates read as 0.
                if (s == null || s.getString("world") == null) {
                    continue;
                }
                Region region = new Region(s.getString("name", id), s.getString("world"),
                        s.getInt("min.x"), s.getInt("min.y"), s.getInt("min.z"),
                        s.getInt("max.x"), s.getInt("max.y"), s.getInt("max.z"));
                region.priority(s.getInt("priority", 0));
                readFlags(s.getConfigurationSection("flags"), region, id);
                // Keyed by region.key(), not by the YAML id, so two ids that produce the same key
                // keep only the last one read.
                regions.put(region.key(), region);
            }
        }

        ConfigurationSection globalRoot = yaml.getConfigurationSection("globals");
        if (globalRoot != null) {
            for (String world : globalRoot.getKeys(false)) {
                Region global = new Region(world);
                // The string "__global__@<world>" serves only as the label in warnings about that
                // global's flags.
                readFlags(globalRoot.getConfigurationSection(world + ".flags"), global,
                        "__global__@" + world);
                globals.put(world, global);
            }
        }
    }

    private void readFlags(ConfigurationSection flags, Region region, String id) {
        if (flags == null) {
            return;
        }
        for (String key : flags.getKeys(false)) {
            RegionFlag flag = RegionFlag.byKey(key);
            String value = flags.getString(key);
            // A key whose value cannot be read as a string gets the same unknown-flag warning.
            if (flag == null || value == null) {
                plugin.getLogger().warning("[regions] Unknown flag '" + key + "' in region "
                        + id + " - ignored.");
                continue;
            }
            // Any state value parseState accepts is stored as "allow" or "deny", and values it
            // rejects are dropped without a warning. Text values are stored as written.
            if (!flag.isText()) {
                Boolean state = RegionsModule.parseState(value);
                if (state == null) {
                    continue;
                }
                value = state ? "allow" : "deny";
            }
            region.flag(flag, value);
        }
    }

    /** Serializes the current state on the calling thread. */
    private String serialize(Collection<Region> regions, Collection<Region> globals) {
        // Built from scratch, so regions removed in memory vanish from the file, and hand-added
        // keys or comments are not kept.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "NorsaRia regions - edit with /rg in game (changes here need /core reload)."));
        for (Region region : regions) {
            String path = "regions." + region.key() + ".";
            yaml.set(path + "name", region.name());
            yaml.set(path + "world", region.worldName());
            yaml.set(path + "min.x", region.minX());
            yaml.set(path + "min.y", region.minY());
            yaml.set(path + "min.z", region.minZ());
            yaml.set(path + "max.x", region.maxX());
            yaml.set(path + "max.y", region.maxY());
            yaml.set(path + "max.z", region.maxZ());
            yaml.set(path + "priority", region.priority());
            writeFlags(yaml, path + "flags", region);
        }
        for (Region global : globals) {
            // Creating the section up front makes a global with no flags still appear in the file,
            // so load recreates it.
            yaml.createSection("globals." + global.worldName());
            writeFlags(yaml, "globals." + global.worldName() + ".flags", global);
        }
        return yaml.saveToString();
    }

    private static void writeFlags(YamlConfiguration yaml, String path, Region region) {
        // Writes an empty flags section even when the region defines nothing.
        yaml.createSection(path);
        for (Map.Entry<RegionFlag, String> entry : region.flags().entrySet()) {
            yaml.set(path + "." + entry.getKey().key(), entry.getValue());
        }
    }

    /** Snapshot on the caller's thread, then write off the main thread (inline if the plugin is disabled). */
    void saveAsync(Collection<Region> regions, Collection<Region> globals) {
        // Serialising before scheduling makes the async task write the state as of this call, even
        // if regions change afterwards; each call gets a new, higher id.
        String data = serialize(regions, globals);
        long id = version.incrementAndGet();
        // The scheduler will not accept tasks from a disabled plugin, so during shutdown the write
        // happens inline.
        if (!plugin.isEnabled()) {
            write(data, id);
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> write(data, id));
    }

    /** Synchronous save on the calling thread. */
    void saveSync(Collection<Region> regions, Collection<Region> globals) {
        // Every change already written: the file stays as it is, so hand edits survive /core reload.
        synchronized (writeLock) {
            // Example: saves 1 to 3 are all on disk, so written and version are both 3 and nothing
            // happens. If save 3 is still queued, written is 2, so a new snapshot 4 is written and
            // the queued 3 is later dropped as stale.
            if (written == version.get()) {
                return;
            }
        }
        write(serialize(regions, globals), version.incrementAndGet());
    }

    private void write(String data, long id) {
        synchronized (writeLock) {
            // Uses a strict less-than, so only a snapshot older than the one on disk is dropped.
            if (id < written) {
                return; // stale snapshot; never move the file backwards
            }
            try {
                // The temp file sits beside the target so the move stays within one directory. A
                // failed write leaves the old regions.yml in place and written unchanged, so the
                // next saveSync writes again.
                File temp = new File(file.getParentFile(), file.getName() + ".tmp");
                Files.writeString(temp.toPath(), data, StandardCharsets.UTF_8);
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                // Updated only after the move succeeds, so written always names the snapshot
                // actually on disk.
                written = id;
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not save regions.yml", e);
            }
        }
    }
}
