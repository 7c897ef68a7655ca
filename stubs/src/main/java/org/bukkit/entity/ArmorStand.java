// Stand-in for Paper's org.bukkit.entity.ArmorStand: only the members NorsaRia calls.
package org.bukkit.entity;

public interface ArmorStand {
}
