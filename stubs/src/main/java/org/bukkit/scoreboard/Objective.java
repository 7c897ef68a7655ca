// Stand-in for Paper's org.bukkit.scoreboard.Objective: only the members NorsaRia calls.
package org.bukkit.scoreboard;

public interface Objective {
}
