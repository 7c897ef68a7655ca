// Stand-in for Paper's org.bukkit.World: only the members NorsaRia calls.
package org.bukkit;

public interface World {
}
