// Stand-in for Paper's org.bukkit.potion.PotionType: only the members NorsaRia calls.
package org.bukkit.potion;

import java.util.List;

/** A brewed potion's base type and the effects it gives. */
public enum PotionType {
    /**
     * Only the base and strong forms are listed here; Paper also has long forms such as
     * LONG_SWIFTNESS, and types that give several effects at once.
     */
    WATER(null, 0, 0),
    AWKWARD(null, 0, 0),
    SWIFTNESS(PotionEffectType.SPEED, 3600, 0),
    STRONG_SWIFTNESS(PotionEffectType.SPEED, 1800, 1),
    STRENGTH(PotionEffectType.STRENGTH, 3600, 0),
    STRONG_STRENGTH(PotionEffectType.STRENGTH, 1800, 1),
    HEALING(PotionEffectType.INSTANT_HEALTH, 1, 0),
    STRONG_HEALING(PotionEffectType.INSTANT_HEALTH, 1, 1),
    REGENERATION(PotionEffectType.REGENERATION, 900, 0),
    STRONG_REGENERATION(PotionEffectType.REGENERATION, 450, 1),
    FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE, 3600, 0),
    NIGHT_VISION(PotionEffectType.NIGHT_VISION, 3600, 0),
    INVISIBILITY(PotionEffectType.INVISIBILITY, 3600, 0),
    LEAPING(PotionEffectType.JUMP_BOOST, 3600, 0),
    WATER_BREATHING(PotionEffectType.WATER_BREATHING, 3600, 0),
    SLOW_FALLING(PotionEffectType.SLOW_FALLING, 1800, 0),
    HARMING(PotionEffectType.INSTANT_DAMAGE, 1, 0),
    STRONG_HARMING(PotionEffectType.INSTANT_DAMAGE, 1, 1),
    POISON(PotionEffectType.POISON, 900, 0),
    STRONG_POISON(PotionEffectType.POISON, 432, 1),
    SLOWNESS(PotionEffectType.SLOWNESS, 1800, 0),
    WEAKNESS(PotionEffectType.WEAKNESS, 1800, 0);

    private final PotionEffectType effect;
    private final int duration;
    private final int amplifier;

    PotionType(PotionEffectType effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public List<PotionEffect> getPotionEffects() {
        return effect == null ? List.of() : List.of(new PotionEffect(effect, duration, amplifier));
    }
}
