// Stand-in for Paper's org.bukkit.inventory.meta.PotionMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

/** A potion's base type. */
public interface PotionMeta extends ItemMeta {

    void setBasePotionType(PotionType type);
}
