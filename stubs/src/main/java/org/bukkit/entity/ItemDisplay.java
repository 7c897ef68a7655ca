// Stand-in for Paper's org.bukkit.entity.ItemDisplay: only the members NorsaRia calls.
package org.bukkit.entity;

public interface ItemDisplay {
}
