// Stand-in for Paper's org.bukkit.block.Chest: only the members NorsaRia calls.
package org.bukkit.block;

/** A chest's block state. */
public interface Chest extends Container, Lidded {
}
