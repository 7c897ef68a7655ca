// Stand-in for Paper's org.bukkit.entity.Firework: only the members NorsaRia calls.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

/** A firework rocket. */
public interface Firework extends Projectile {

    void detonate();

    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);
}
