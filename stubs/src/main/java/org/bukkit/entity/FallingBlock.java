// Stand-in for Paper's org.bukkit.entity.FallingBlock: only the members NorsaRia calls.
package org.bukkit.entity;

public interface FallingBlock {
}
