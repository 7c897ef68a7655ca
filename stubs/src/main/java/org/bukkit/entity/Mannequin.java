// Stand-in for Paper's org.bukkit.entity.Mannequin: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Mannequin {
}
