// Stand-in for Paper's org.bukkit.inventory.meta.LeatherArmorMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

public interface LeatherArmorMeta {
}
