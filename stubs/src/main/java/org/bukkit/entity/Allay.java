// Stand-in for Paper's org.bukkit.entity.Allay: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Allay {
}
