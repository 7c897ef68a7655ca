// Stand-in for Paper's org.bukkit.inventory.EntityEquipment: only the members NorsaRia calls.
package org.bukkit.inventory;

public interface EntityEquipment {
}
