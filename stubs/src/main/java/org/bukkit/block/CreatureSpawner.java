// Stand-in for Paper's org.bukkit.block.CreatureSpawner: only the members NorsaRia calls.
package org.bukkit.block;

public interface CreatureSpawner {
}
