// Stand-in for Paper's org.bukkit.entity.Player: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Player {
}
