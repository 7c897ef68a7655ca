// Stand-in for Paper's org.bukkit.potion.PotionEffectType: only the members NorsaRia calls.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import static org.bukkit.potion.PotionEffectTypeCategory.BENEFICIAL;
import static org.bukkit.potion.PotionEffectTypeCategory.HARMFUL;
import static org.bukkit.potion.PotionEffectTypeCategory.NEUTRAL;

/** A kind of potion effect, keyed {@code minecraft:<name>}. */
public final class PotionEffectType implements Keyed {

    /**
     * In this stub each constant is built here with a fixed key and category, whereas Paper looks
     * these constants up in the server's effect registry, which also holds types not declared
     * here.
     */
    public static final PotionEffectType SPEED = of("speed", BENEFICIAL);
    public static final PotionEffectType SLOWNESS = of("slowness", HARMFUL);
    public static final PotionEffectType HASTE = of("haste", BENEFICIAL);
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue", HARMFUL);
    public static final PotionEffectType STRENGTH = of("strength", BENEFICIAL);
    public static final PotionEffectType INSTANT_HEALTH = of("instant_health", BENEFICIAL);
    public static final PotionEffectType INSTANT_DAMAGE = of("instant_damage", HARMFUL);
    public static final PotionEffectType JUMP_BOOST = of("jump_boost", BENEFICIAL);
    public static final PotionEffectType NAUSEA = of("nausea", HARMFUL);
    public static final PotionEffectType REGENERATION = of("regeneration", BENEFICIAL);
    public static final PotionEffectType RESISTANCE = of("resistance", BENEFICIAL);
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance", BENEFICIAL);
    public static final PotionEffectType WATER_BREATHING = of("water_breathing", BENEFICIAL);
    public static final PotionEffectType INVISIBILITY = of("invisibility", BENEFICIAL);
    public static final PotionEffectType BLINDNESS = of("blindness", HARMFUL);
    public static final PotionEffectType NIGHT_VISION = of("night_vision", BENEFICIAL);
    public static final PotionEffectType HUNGER = of("hunger", HARMFUL);
    public static final PotionEffectType WEAKNESS = of("weakness", HARMFUL);
    public static final PotionEffectType POISON = of("poison", HARMFUL);
    public static final PotionEffectType WITHER = of("wither", HARMFUL);
    public static final PotionEffectType HEALTH_BOOST = of("health_boost", BENEFICIAL);
    public static final PotionEffectType ABSORPTION = of("absorption", BENEFICIAL);
    public static final PotionEffectType SATURATION = of("saturation", BENEFICIAL);
    public static final PotionEffectType GLOWING = of("glowing", NEUTRAL);
    public static final PotionEffectType LEVITATION = of("levitation", HARMFUL);
    public static final PotionEffectType LUCK = of("luck", BENEFICIAL);
    public static final PotionEffectType UNLUCK = of("unluck", HARMFUL);
    public static final PotionEffectType SLOW_FALLING = of("slow_falling", BENEFICIAL);
    public static final PotionEffectType DARKNESS = of("darkness", HARMFUL);

    private final NamespacedKey key;
    private final PotionEffectTypeCategory category;

    private PotionEffectType(NamespacedKey key, PotionEffectTypeCategory category) {
        this.key = key;
        this.category = category;
    }

    private static PotionEffectType of(String name, PotionEffectTypeCategory category) {
        return new PotionEffectType(NamespacedKey.minecraft(name), category);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public PotionEffectTypeCategory getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return key.asString();
    }
}
