// Stand-in for Paper's org.bukkit.potion.PotionEffectTypeCategory: only the members NorsaRia calls.
package org.bukkit.potion;

public enum PotionEffectTypeCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
