// Stand-in for Paper's org.bukkit.entity.Mob: only the members NorsaRia calls.
package org.bukkit.entity;

/** A mob with AI. */
public interface Mob extends LivingEntity {

    boolean isAware();

    void setAware(boolean aware);
}
