/*
 * Holds one configured sound as key, volume and pitch, read from either a section or a plain
 * string, and plays it to a player or at a location; every play method does nothing while the key
 * is null.
 */
package com.norsaria.modules.crates;

import com.norsaria.util.Fx;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

record Sfx(String key, float volume, float pitch) {

    static final Sfx NONE = new Sfx(null, 0f, 0f);

    static Sfx of(ConfigurationSection config, String path) {
        if (config == null) {
            return NONE;
        }
        // In the section form, volume and pitch default to 1, and a missing sound entry leaves the
        // key null, so nothing plays.
        if (config.isConfigurationSection(path)) {
            ConfigurationSection s = config.getConfigurationSection(path);
            return new Sfx(s.getString("sound"), (float) s.getDouble("volume", 1.0),
                    (float) s.getDouble("pitch", 1.0));
        }
        String key = config.getString(path);
        // A bare string is the key, played at volume and pitch 1.
        return key == null || key.isEmpty() ? NONE : new Sfx(key, 1f, 1f);
    }

    void play(Player player) {
        if (key != null && player != null) {
            Fx.sound(player, key, volume, pitch);
        }
    }

    void play(Player player, float pitchOverride) {
        if (key != null && player != null) {
            Fx.sound(player, key, volume, pitchOverride);
        }
    }

    void play(Location location) {
        if (key != null) {
            Fx.sound(location, key, volume, pitch);
        }
    }

    void play(Location location, float pitchOverride) {
        if (key != null) {
            Fx.sound(location, key, volume, pitchOverride);
        }
    }
}
