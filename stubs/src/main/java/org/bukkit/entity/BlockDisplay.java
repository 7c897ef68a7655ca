// Stand-in for Paper's org.bukkit.entity.BlockDisplay: only the members NorsaRia calls.
package org.bukkit.entity;

public interface BlockDisplay {
}
