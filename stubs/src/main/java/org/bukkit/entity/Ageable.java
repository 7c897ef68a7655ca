// Stand-in for Paper's org.bukkit.entity.Ageable: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Ageable {
}
