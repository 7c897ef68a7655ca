/*
 * Reads one sound entry from config, either as a section with sound, volume and pitch or as a
 * plain key string played at volume and pitch 1. A missing or empty entry becomes NONE, whose null
 * key makes every play call do nothing. Callers build one with of for each use and play it at a
 * player or a location, optionally with a different pitch.
 */
package com.norsaria.modules.jumppads;

import com.norsaria.util.Fx;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Parsed sound entry, played at a configured volume and pitch. */
record Sfx(String key, float volume, float pitch) {

    /**
     * Shared silent instance; play checks the null key, so no sound call is made.
     */
    static final Sfx NONE = new Sfx(null, 0f, 0f);

    static Sfx of(ConfigurationSection config, String path) {
        if (config == null) return NONE;
        // In the section form, volume and pitch default to 1.0. A section without a sound key
        // gives a null key and stays silent.
        if (config.isConfigurationSection(path)) {
            ConfigurationSection s = config.getConfigurationSection(path);
            return new Sfx(s.getString("sound"), (float) s.getDouble("volume", 1.0),
                    (float) s.getDouble("pitch", 1.0));
        }
        String key = config.getString(path);
        return key == null || key.isEmpty() ? NONE : new Sfx(key, 1f, 1f);
    }

    void play(Player player) {
        if (key != null && player != null) Fx.sound(player, key, volume, pitch);
    }

    void play(Player player, float pitchOverride) {
        if (key != null && player != null) Fx.sound(player, key, volume, pitchOverride);
    }

    void play(Location location) {
        if (key != null) Fx.sound(location, key, volume, pitch);
    }

    void play(Location location, float pitchOverride) {
        if (key != null) Fx.sound(location, key, volume, pitchOverride);
    }
}
