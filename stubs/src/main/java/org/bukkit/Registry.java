// Stand-in for Paper's org.bukkit.Registry: only the members NorsaRia calls.
package org.bukkit;

public interface Registry {
}
