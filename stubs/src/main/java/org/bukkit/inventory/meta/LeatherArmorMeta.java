// Stand-in for Paper's org.bukkit.inventory.meta.LeatherArmorMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** Leather armour's dye colour. */
public interface LeatherArmorMeta extends ItemMeta {

    void setColor(Color color);
}
