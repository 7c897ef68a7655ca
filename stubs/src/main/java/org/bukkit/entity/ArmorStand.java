// Stand-in for Paper's org.bukkit.entity.ArmorStand: only the members NorsaRia calls.
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;

/** An armour stand. */
public interface ArmorStand extends LivingEntity {

    void setArms(boolean arms);

    void setBasePlate(boolean basePlate);

    void setDisabledSlots(EquipmentSlot... slots);
}
