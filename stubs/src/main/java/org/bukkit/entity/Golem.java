// Stand-in for Paper's org.bukkit.entity.Golem: only the members NorsaRia calls.
package org.bukkit.entity;

public interface Golem {
}
