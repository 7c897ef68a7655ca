// Stand-in for Paper's org.bukkit.inventory.ItemStack: only the members NorsaRia calls.
package org.bukkit.inventory;

public class ItemStack {
}
