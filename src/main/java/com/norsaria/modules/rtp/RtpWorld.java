/*
 * Holds immutable settings for one random-teleport world, built by from out of a config section
 * with defaults and clamps applied; RtpModule reads it for lookup, permission checks, cost,
 * display and search limits.
 */
package com.norsaria.modules.rtp;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One configured random-teleport world, keyed by its config name.
 */
record RtpWorld(String key, String worldName, String displayName, String icon, int slot,
                String permission, double cost, double[] center, int minRadius, int maxRadius,
                boolean clampToBorder, int maxAttempts, int minY, int maxY,
                Set<String> biomeBlacklist, int endOuterRadius, List<String> lore) {

    static RtpWorld from(String key, ConfigurationSection s) {
        double[] center = null;
        String raw = s.getString("center", "spawn");
        // A spawn value leaves center null; otherwise two numbers separated by commas, semicolons
        // or spaces are read, so "100, -250" gives {100, -250}, and fewer than two parts also
        // leaves it null.
        if (!raw.equalsIgnoreCase("spawn")) {
            String[] parts = raw.split("[,; ]+");
            try {
                if (parts.length >= 2) {
                    center = new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
                }
            } catch (NumberFormatException ignored) {
                center = null; // Invalid config degrades to spawn-centred.
            }
        }
        Set<String> biomes = new HashSet<>();
        for (String biome : s.getStringList("biome-blacklist")) {
            String id = biome.toLowerCase(Locale.ROOT);
            // Biome ids are lowercased with the namespace removed, so "minecraft:Desert" is stored
            // as "desert".
            biomes.add(id.startsWith("minecraft:") ? id.substring(10) : id);
        }
        int min = Math.max(0, s.getInt("min-radius", 200));
        // min-radius is at least 0 and max-radius at least 16 above it, so min 200 with max 100
        // gives max 216.
        int max = Math.max(min + 16, s.getInt("max-radius", 5000));
        return new RtpWorld(key, s.getString("world", key), s.getString("display-name", key),
                s.getString("icon", "GRASS_BLOCK"), s.getInt("slot", -1),
                s.getString("permission", ""), Math.max(0, s.getDouble("cost", 0)),
                center, min, max, s.getBoolean("clamp-to-world-border", true),
                Math.max(1, s.getInt("max-attempts", 25)),
                s.getInt("min-y", -64), s.getInt("max-y", 320), biomes,
                Math.max(0, s.getInt("end-outer-islands-radius", 1100)),
                s.getStringList("lore"));
    }

    /**
     * A null or empty permission means the world is open to every player.
     */
    boolean hasPermission() {
        return permission != null && !permission.isEmpty();
    }
}
