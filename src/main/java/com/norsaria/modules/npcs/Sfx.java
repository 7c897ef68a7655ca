package com.norsaria.modules.npcs;

import com.norsaria.util.Fx;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** A resolved, optional sound cue. */
public record Sfx(String key, float volume, float pitch) {

    /**
     * With a null key, every play call does nothing.
     */
    static final Sfx NONE = new Sfx(null, 0, 0);

    /**
     * Reads a cue from {@code config} at {@code path}, accepting either a bare sound id string or a
     * {@code {sound, volume, pitch}} section. {@link #NONE} when missing or empty.
     */
    public static Sfx of(ConfigurationSection config, String path) {
        if (config == null) return NONE;
        // Section form: volume and pitch default to 1. A section with no sound gives a null key,
        // so the cue stays silent.
        if (config.isConfigurationSection(path)) {
            ConfigurationSection s = config.getConfigurationSection(path);
            return new Sfx(s.getString("sound"), (float) s.getDouble("volume", 1), (float) s.getDouble("pitch", 1));
        }
        String key = config.getString(path);
        // In the bare string form, an empty id counts as missing.
        return key == null || key.isEmpty() ? NONE : new Sfx(key, 1, 1);
    }

    public void play(Player player) {
        if (key != null && player != null) Fx.sound(player, key, volume, pitch);
    }

    void play(Player player, float pitchOverride) {
        if (key != null && player != null) Fx.sound(player, key, volume, pitchOverride);
    }

    void play(org.bukkit.Location location) {
        if (key != null) Fx.sound(location, key, volume, pitch);
    }

    void play(org.bukkit.Location location, float pitchOverride) {
        if (key != null) Fx.sound(location, key, volume, pitchOverride);
    }
}
