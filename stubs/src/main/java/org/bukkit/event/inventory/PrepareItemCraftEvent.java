// Stand-in for Paper's org.bukkit.event.inventory.PrepareItemCraftEvent: only the members NorsaRia calls.
package org.bukkit.event.inventory;

public class PrepareItemCraftEvent extends org.bukkit.event.Event {
}
