// Stand-in for Paper's org.bukkit.entity.HumanEntity: only the members NorsaRia calls.
package org.bukkit.entity;

public interface HumanEntity {
}
