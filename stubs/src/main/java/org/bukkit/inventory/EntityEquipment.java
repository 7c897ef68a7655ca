// Stand-in for Paper's org.bukkit.inventory.EntityEquipment: only the members NorsaRia calls.
package org.bukkit.inventory;

/** What a living entity holds and wears, and the chance each piece drops on death. */
public interface EntityEquipment {

    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    void setHelmet(ItemStack item);

    float getDropChance(EquipmentSlot slot);

    void setDropChance(EquipmentSlot slot, float chance);
}
