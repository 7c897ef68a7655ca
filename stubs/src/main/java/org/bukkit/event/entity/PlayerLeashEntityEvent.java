// Stand-in for Paper's org.bukkit.event.entity.PlayerLeashEntityEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class PlayerLeashEntityEvent extends org.bukkit.event.Event {
}
