// Stand-in for Paper's org.bukkit.event.inventory.ClickType: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public enum ClickType {
}
