// Stand-in for Paper's org.bukkit.block.Biome: only the members NorsaRia calls.
package org.bukkit.block;

import org.bukkit.Keyed;

/** A biome, known by its key. */
public interface Biome extends Keyed {
}
