// Stand-in for Paper's org.bukkit.block.data.type.Bed: only the members NorsaRia calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

/** A bed's block data: its facing and which of its two blocks this is. */
public interface Bed extends Directional {

    /** The bed's head (pillow) or foot half. */
    enum Part {
        HEAD, FOOT
    }

    Part getPart();
}
