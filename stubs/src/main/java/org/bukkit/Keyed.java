// Stand-in for Paper's org.bukkit.Keyed: only the members NorsaRia calls.
package org.bukkit;

public interface Keyed {
}
