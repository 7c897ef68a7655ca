// Stand-in for Paper's org.bukkit.entity.Sheep: only the members NorsaRia calls.
package org.bukkit.entity;

import org.bukkit.DyeColor;

/** A sheep. */
public interface Sheep extends Animals {

    DyeColor getColor();

    void setColor(DyeColor color);

    boolean isSheared();

    void setSheared(boolean sheared);
}
