// Stand-in for Paper's org.bukkit.event.vehicle.VehicleDestroyEvent: only the members NorsaRia calls.
package org.bukkit.event.vehicle;

public class VehicleDestroyEvent extends org.bukkit.event.Event {
}
