// Stand-in for Paper's org.bukkit.entity.Wither: only the members NorsaRia calls.
package org.bukkit.entity;

/** The wither. */
public interface Wither extends Monster, Boss {
}
