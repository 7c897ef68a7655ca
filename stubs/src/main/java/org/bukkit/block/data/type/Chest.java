// Stand-in for Paper's org.bukkit.block.data.type.Chest: only the members NorsaRia calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

/** A chest's block data: facing, waterlogging and which half of a double chest it is. */
public interface Chest extends Directional, Waterlogged {

    /** A single chest or one side of a double chest. */
    enum Type {
        SINGLE, LEFT, RIGHT
    }

    Type getType();
}
