// Stand-in for Paper's org.bukkit.entity.ExperienceOrb: only the members NorsaRia calls.
package org.bukkit.entity;

public interface ExperienceOrb {
}
