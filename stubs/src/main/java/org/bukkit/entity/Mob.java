// Stand-in for Paper's org.bukkit.entity.Mob: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Mob {
}
