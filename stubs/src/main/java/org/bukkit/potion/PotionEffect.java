// Stand-in for Paper's org.bukkit.potion.PotionEffect: only the members NorsaRia calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** An effect of a type, duration (ticks, -1 for infinite) and amplifier. */
public final class PotionEffect implements ConfigurationSerializable {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
            boolean icon) {
        // Unlike Bukkit, which rejects a null type with IllegalArgumentException, this stub stores
        // it, so a null type fails only later, in hashCode or serialize.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    /** Made back from {@link #serialize()}; the type is looked up by key. */
    public PotionEffect(Map<String, Object> map) {
        // A missing or non-numeric duration or amplifier ends here in NullPointerException or
        // ClassCastException, where Bukkit throws IllegalArgumentException.
        this(type(String.valueOf(map.get("effect"))), ((Number) map.get("duration")).intValue(),
                ((Number) map.get("amplifier")).intValue(), Boolean.TRUE.equals(map.get("ambient")),
                !Boolean.FALSE.equals(map.get("has-particles")), !Boolean.FALSE.equals(map.get("has-icon")));
    }

    private static PotionEffectType type(String key) {
        PotionEffectType type = Registry.EFFECT.get(NamespacedKey.fromString(key));
        if (type == null) throw new IllegalArgumentException("Unknown effect: " + key);
        return type;
    }

    /** The map a configuration file keeps for this effect. */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("effect", type.getKey().asString());
        map.put("duration", duration);
        map.put("amplifier", amplifier);
        map.put("ambient", ambient);
        map.put("has-particles", particles);
        map.put("has-icon", icon);
        return map;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e && e.type.equals(type) && e.duration == duration && e.amplifier == amplifier
                && e.ambient == ambient && e.particles == particles && e.icon == icon;
    }

    @Override
    public int hashCode() {
        return ((type.hashCode() * 31 + duration) * 31 + amplifier) * 8
                + (ambient ? 4 : 0) + (particles ? 2 : 0) + (icon ? 1 : 0);
    }

    @Override
    public String toString() {
        return type + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
