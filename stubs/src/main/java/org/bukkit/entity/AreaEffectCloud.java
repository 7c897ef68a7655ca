// Stand-in for Paper's org.bukkit.entity.AreaEffectCloud: only the members NorsaRia calls.
package org.bukkit.entity;

public interface AreaEffectCloud {
}
