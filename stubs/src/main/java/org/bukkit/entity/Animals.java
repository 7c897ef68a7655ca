// Stand-in for Paper's org.bukkit.entity.Animals: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Animals {
}
