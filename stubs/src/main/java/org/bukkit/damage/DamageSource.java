// Stand-in for Paper's org.bukkit.damage.DamageSource: only the members NorsaRia calls.
package org.bukkit.damage;

/** What dealt a damage. */
public interface DamageSource {

    DamageType getDamageType();
}
