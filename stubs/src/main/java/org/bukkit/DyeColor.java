// Stand-in for Paper's org.bukkit.DyeColor: only the members NorsaRia calls.
package org.bukkit;

public enum DyeColor {
}
