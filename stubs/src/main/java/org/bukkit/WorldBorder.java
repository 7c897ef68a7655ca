// Stand-in for Paper's org.bukkit.WorldBorder: only the members NorsaRia calls.
package org.bukkit;

public interface WorldBorder {
}
