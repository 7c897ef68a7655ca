/*
 * Keeps an in-memory map from block key to crate id, and mirrors it to a YAML string list under
 * "blocks". load throws away the current entries and rebuilds them from the file. Every set or
 * successful remove rewrites the whole file at once. The map keeps insertion order, so saved lines
 * come out in the order blocks were first added.
 */
package com.norsaria.modules.crates;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/** Placed crate blocks, persisted to a YAML file as "key;crate" lines. */
final class CrateBlocks {

    private final File file;
    private final Logger log;
    private final Map<BlockKey, String> blocks = new LinkedHashMap<>();

    CrateBlocks(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    void load() {
        blocks.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String line : yaml.getStringList("blocks")) {
            // Splitting at the last ';' lets the key text hold semicolons but not the crate id;
            // lines with no ';' or an unparsable key are skipped silently.
            int sep = line.lastIndexOf(';');
            if (sep < 0) continue;
            BlockKey key = BlockKey.parse(line.substring(0, sep));
            if (key != null) blocks.put(key, line.substring(sep + 1));
        }
    }

    void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<String> out = new ArrayList<>();
        blocks.forEach((key, crate) -> out.add(key.serialize() + ";" + crate));
        yaml.set("blocks", out);
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is only logged, so the in-memory change stays and is written again by
            // the next save.
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }

    Map<BlockKey, String> all() {
        return Collections.unmodifiableMap(blocks);
    }

    String crateAt(BlockKey key) {
        return blocks.get(key);
    }

    void set(BlockKey key, String crateId) {
        blocks.put(key, crateId);
        save();
    }

    boolean remove(BlockKey key) {
        boolean removed = blocks.remove(key) != null;
        if (removed) save();
        return removed;
    }
}
