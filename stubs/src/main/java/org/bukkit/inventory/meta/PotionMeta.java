// Stand-in for Paper's org.bukkit.inventory.meta.PotionMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

public interface PotionMeta {
}
