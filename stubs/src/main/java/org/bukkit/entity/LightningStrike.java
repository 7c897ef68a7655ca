// Stand-in for Paper's org.bukkit.entity.LightningStrike: only the members NorsaRia calls.
package org.bukkit.entity;

/** A lightning bolt. */
public interface LightningStrike extends Entity {

    Entity getCausingEntity();
}
