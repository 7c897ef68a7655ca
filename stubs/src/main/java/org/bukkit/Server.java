// Stand-in for Paper's org.bukkit.Server: only the members NorsaRia calls.
package org.bukkit;

public interface Server {
}
