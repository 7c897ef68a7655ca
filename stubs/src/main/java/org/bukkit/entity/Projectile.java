// Stand-in for Paper's org.bukkit.entity.Projectile: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Projectile {
}
