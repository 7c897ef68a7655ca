// Stand-in for Paper's org.bukkit.projectiles.BlockProjectileSource: only the members NorsaRia calls.
package org.bukkit.projectiles;

public interface BlockProjectileSource {
}
