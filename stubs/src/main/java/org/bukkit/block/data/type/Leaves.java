// Stand-in for Paper's org.bukkit.block.data.type.Leaves: only the members NorsaRia calls.
package org.bukkit.block.data.type;

public interface Leaves {
}
