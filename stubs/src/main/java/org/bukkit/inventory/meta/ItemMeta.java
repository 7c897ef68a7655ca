// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
