// Stand-in for Paper's org.bukkit.scoreboard.Scoreboard: only the members NorsaRia calls.
package org.bukkit.scoreboard;

public interface Scoreboard {
}
