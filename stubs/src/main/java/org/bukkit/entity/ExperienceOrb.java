// Stand-in for Paper's org.bukkit.entity.ExperienceOrb: only the members NorsaRia calls.
package org.bukkit.entity;

/** An experience orb. */
public interface ExperienceOrb extends Entity {
}
