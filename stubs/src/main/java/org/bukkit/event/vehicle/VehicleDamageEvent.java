// Stand-in for Paper's org.bukkit.event.vehicle.VehicleDamageEvent: only the members NorsaRia calls.
package org.bukkit.event.vehicle;

public class VehicleDamageEvent extends org.bukkit.event.Event {
}
