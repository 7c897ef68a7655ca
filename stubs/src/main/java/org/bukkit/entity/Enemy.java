// Stand-in for Paper's org.bukkit.entity.Enemy: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Enemy {
}
