// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource: only the members NorsaRia calls.
package org.bukkit.projectiles;

/** What shot a projectile: a living entity or a block (dispenser). */
public interface ProjectileSource {
}
