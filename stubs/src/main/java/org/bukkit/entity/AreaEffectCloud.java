// Stand-in for Paper's org.bukkit.entity.AreaEffectCloud: only the members NorsaRia calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

/** A lingering potion cloud. */
public interface AreaEffectCloud extends Entity {

    ProjectileSource getSource();

    PotionType getBasePotionType();

    List<PotionEffect> getCustomEffects();
}
