// Stand-in for Paper's org.bukkit.scoreboard.DisplaySlot: only the members NorsaRia calls.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    SIDEBAR,
    PLAYER_LIST,
    BELOW_NAME
}
