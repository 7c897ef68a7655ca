// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class PlayerDeathEvent extends org.bukkit.event.Event {
}
