// Stand-in for Paper's org.bukkit.block.Chest: only the members NorsaRia calls.
package org.bukkit.block;

public interface Chest {
}
