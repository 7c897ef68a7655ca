// Stand-in for Paper's org.bukkit.entity.ThrownPotion: only the members NorsaRia calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;

/** A thrown splash or lingering potion. */
public interface ThrownPotion extends Projectile {

    Collection<PotionEffect> getEffects();
}
