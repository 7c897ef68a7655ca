// Stand-in for Paper's org.bukkit.block.Container: only the members NorsaRia calls.
package org.bukkit.block;

public interface Container {
}
