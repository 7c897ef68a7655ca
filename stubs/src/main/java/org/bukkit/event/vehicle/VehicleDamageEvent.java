// Stand-in for Paper's org.bukkit.event.vehicle.VehicleDamageEvent: only the members NorsaRia calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

/** A vehicle takes damage. */
public class VehicleDamageEvent extends VehicleEvent implements Cancellable {

    private final Entity attacker;
    private boolean cancelled;

    /**
     * Unlike Bukkit's constructor, this one takes no damage amount, and the stub has no getDamage.
     */
    public VehicleDamageEvent(Vehicle vehicle, Entity attacker) {
        super(vehicle);
        this.attacker = attacker;
    }

    public Entity getAttacker() {
        return attacker;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
