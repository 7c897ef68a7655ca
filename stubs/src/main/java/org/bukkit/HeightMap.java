// Stand-in for Paper's org.bukkit.HeightMap: only the members NorsaRia calls.
package org.bukkit;

public enum HeightMap {
}
