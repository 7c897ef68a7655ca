// Stand-in for Paper's org.bukkit.entity.Fireball: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Fireball {
}
