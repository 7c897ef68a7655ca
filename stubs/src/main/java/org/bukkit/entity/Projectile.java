// Stand-in for Paper's org.bukkit.entity.Projectile: only the members NorsaRia calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A projectile. */
public interface Projectile extends Entity {

    ProjectileSource getShooter();
}
