// Stand-in for Paper's org.bukkit.block.data.BlockData: only the members NorsaRia calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's material with its properties, e.g. {@code minecraft:wheat[age=7]}. */
public interface BlockData extends Cloneable {

    Material getMaterial();

    /** The data as text, {@code minecraft:name[key=value,...]}. */
    String getAsString();

    /** Whether {@code data} has this material and agrees on every property it sets. */
    boolean matches(BlockData data);

    BlockData clone();
}
