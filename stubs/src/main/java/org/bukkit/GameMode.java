// Stand-in for Paper's org.bukkit.GameMode: only the members NorsaRia calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
