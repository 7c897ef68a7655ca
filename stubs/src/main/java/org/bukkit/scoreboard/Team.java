// Stand-in for Paper's org.bukkit.scoreboard.Team: only the members NorsaRia calls.
package org.bukkit.scoreboard;

public interface Team {
}
