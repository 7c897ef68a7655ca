// Stand-in for Paper's org.bukkit.potion.PotionEffectType: only the members NorsaRia calls.
package org.bukkit.potion;

public interface PotionEffectType {
}
