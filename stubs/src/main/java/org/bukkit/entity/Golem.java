// Stand-in for Paper's org.bukkit.entity.Golem: only the members NorsaRia calls.
package org.bukkit.entity;

/** A golem. */
public interface Golem extends Mob {
}
