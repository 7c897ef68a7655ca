// Stand-in for Paper's org.bukkit.block.Lidded: only the members NorsaRia calls.
package org.bukkit.block;

public interface Lidded {
}
