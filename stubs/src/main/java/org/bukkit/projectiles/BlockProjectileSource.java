// Stand-in for Paper's org.bukkit.projectiles.BlockProjectileSource: only the members NorsaRia calls.
package org.bukkit.projectiles;

import org.bukkit.block.Block;

/** A block that shot a projectile. */
public interface BlockProjectileSource extends ProjectileSource {

    Block getBlock();
}
