// Stand-in for Paper's org.bukkit.event.entity.ExplosionPrimeEvent: only the members NorsaRia calls.
package org.bukkit.event.entity;

public class ExplosionPrimeEvent extends org.bukkit.event.Event {
}
