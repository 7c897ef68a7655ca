// Stand-in for Paper's org.bukkit.damage.DamageType: only the members NorsaRia calls.
package org.bukkit.damage;

import org.bukkit.NamespacedKey;

/** A kind of damage, such as {@code minecraft:in_fire}. */
public interface DamageType {

    NamespacedKey getKey();
}
