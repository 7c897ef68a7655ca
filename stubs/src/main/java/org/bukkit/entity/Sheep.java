// Stand-in for Paper's org.bukkit.entity.Sheep: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Sheep {
}
