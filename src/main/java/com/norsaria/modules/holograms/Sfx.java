/*
 * Reads a sound from config as either a plain key string, played at volume and pitch 1, or a
 * section with sound, volume and pitch, each of the last two defaulting to 1.0. It plays that
 * sound for a player or at a location through Fx.sound. A null config, a missing or empty key, and
 * NONE all yield no sound; play also does nothing when its target is null.
 */
package com.norsaria.modules.holograms;

import com.norsaria.util.Fx;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** A configurable sound: either a bare sound key or a map with volume/pitch. */
record Sfx(String key, float volume, float pitch) {

    static final Sfx NONE = new Sfx(null, 0f, 0f);

    static Sfx of(org.bukkit.configuration.ConfigurationSection config, String path) {
        if (config == null) return NONE;
        if (config.isConfigurationSection(path)) {
            ConfigurationSection s = config.getConfigurationSection(path);
            return new Sfx(s.getString("sound"),
                    (float) s.getDouble("volume", 1.0), (float) s.getDouble("pitch", 1.0));
        }
        String key = config.getString(path);
        return key == null || key.isEmpty() ? NONE : new Sfx(key, 1f, 1f);
    }

    void play(Player player) {
        if (key != null && player != null) Fx.sound(player, key, volume, pitch);
    }

    void play(Location where) {
        if (key != null && where != null) Fx.sound(where, key, volume, pitch);
    }
}
