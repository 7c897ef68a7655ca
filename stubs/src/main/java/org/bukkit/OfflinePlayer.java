// Stand-in for Paper's org.bukkit.OfflinePlayer: only the members NorsaRia calls.
package org.bukkit;

public interface OfflinePlayer {
}
