// Stand-in for Paper's org.bukkit.Particle: only the members NorsaRia calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** Particle kinds (1.20.5+ names), each with the type of extra data it takes. */
public enum Particle {
    ANGRY_VILLAGER,
    BLOCK(BlockData.class),
    CHERRY_LEAVES,
    CLOUD,
    CRIT,
    DAMAGE_INDICATOR,
    DRAGON_BREATH,
    DUST(DustOptions.class),
    ELECTRIC_SPARK,
    ENCHANT,
    END_ROD,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FALLING_DUST(BlockData.class),
    FIREWORK,
    FLAME,
    GLOW,
    GUST,
    HAPPY_VILLAGER,
    HEART,
    LARGE_SMOKE,
    LAVA,
    NOTE,
    POOF,
    PORTAL,
    REVERSE_PORTAL,
    SMALL_FLAME,
    SMOKE,
    SNOWFLAKE,
    SOUL,
    SOUL_FIRE_FLAME,
    SPLASH,
    TOTEM_OF_UNDYING,
    WAX_OFF,
    WAX_ON,
    WITCH;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The class of the extra data this particle takes, {@code Void.class} for none. */
    public Class<?> getDataType() {
        return dataType;
    }

    /** The colour and size of a {@link #DUST} particle; the stand-in draws no particles, so it keeps neither. */
    public static class DustOptions {

        public DustOptions(Color color, float size) {
        }
    }
}
