// Stand-in for Paper's org.bukkit.entity.ItemDisplay: only the members NorsaRia calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A display that shows an item. */
public interface ItemDisplay extends Display {

    /** How the item is drawn. */
    enum ItemDisplayTransform {
        NONE,
        THIRDPERSON_LEFTHAND,
        THIRDPERSON_RIGHTHAND,
        FIRSTPERSON_LEFTHAND,
        FIRSTPERSON_RIGHTHAND,
        HEAD,
        GUI,
        GROUND,
        FIXED
    }

    void setItemStack(ItemStack item);

    void setItemDisplayTransform(ItemDisplayTransform transform);
}
