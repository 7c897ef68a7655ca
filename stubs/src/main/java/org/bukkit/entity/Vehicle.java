// Stand-in for Paper's org.bukkit.entity.Vehicle: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Vehicle {
}
