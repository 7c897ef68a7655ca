// Stand-in for Paper's org.bukkit.entity.Hanging: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Hanging {
}
