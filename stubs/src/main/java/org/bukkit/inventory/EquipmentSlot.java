// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot: only the members NorsaRia calls.
package org.bukkit.inventory;

/** Where an entity wears or holds an item. */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
