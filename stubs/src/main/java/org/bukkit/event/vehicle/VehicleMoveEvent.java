// Stand-in for Paper's org.bukkit.event.vehicle.VehicleMoveEvent: only the members NorsaRia calls.
package org.bukkit.event.vehicle;

public class VehicleMoveEvent extends org.bukkit.event.Event {
}
