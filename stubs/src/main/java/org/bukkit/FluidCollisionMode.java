// Stand-in for Paper's org.bukkit.FluidCollisionMode: only the members NorsaRia calls.
package org.bukkit;

public enum FluidCollisionMode {
}
