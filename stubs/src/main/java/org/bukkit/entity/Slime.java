// Stand-in for Paper's org.bukkit.entity.Slime: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Slime {
}
