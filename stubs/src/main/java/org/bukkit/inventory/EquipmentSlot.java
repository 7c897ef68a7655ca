// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot: only the members NorsaRia calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
}
