// Stand-in for Paper's org.bukkit.entity.Firework: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Firework {
}
