// Stand-in for Paper's org.bukkit.entity.Creeper: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Creeper {
}
