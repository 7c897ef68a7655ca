// Stand-in for Paper's org.bukkit.block.data.type.Chest: only the members NorsaRia calls.
package org.bukkit.block.data.type;

public interface Chest {
}
