// Stand-in for Paper's org.bukkit.HeightMap: only the members NorsaRia calls.
package org.bukkit;

/** Which blocks count when finding a column's highest block. */
public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, WORLD_SURFACE
}
