// Stand-in for Paper's org.bukkit.entity.Raider: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Raider {
}
