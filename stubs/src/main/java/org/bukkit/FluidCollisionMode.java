// Stand-in for Paper's org.bukkit.FluidCollisionMode: only the members NorsaRia calls.
package org.bukkit;

/** Whether a ray trace stops at fluids. */
public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
