// Stand-in for Paper's org.bukkit.entity.TNTPrimed: only the members NorsaRia calls.
package org.bukkit.entity;

public interface TNTPrimed {
}
