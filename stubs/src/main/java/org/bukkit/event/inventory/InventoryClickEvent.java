// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class InventoryClickEvent extends org.bukkit.event.Event {
}
