// Stand-in for Paper's org.bukkit.entity.WaterMob: only the members NorsaRia calls.
package org.bukkit.entity;

public interface WaterMob {
}
