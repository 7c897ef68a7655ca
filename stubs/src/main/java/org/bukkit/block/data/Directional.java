// Stand-in for Paper's org.bukkit.block.data.Directional: only the members NorsaRia calls.
package org.bukkit.block.data;

public interface Directional {
}
