// Stand-in for Paper's org.bukkit.event.entity.FoodLevelChangeEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class FoodLevelChangeEvent extends org.bukkit.event.Event {
}
