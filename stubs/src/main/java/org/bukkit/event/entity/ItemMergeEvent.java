// Stand-in for Paper's org.bukkit.event.entity.ItemMergeEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class ItemMergeEvent extends org.bukkit.event.Event {
}
