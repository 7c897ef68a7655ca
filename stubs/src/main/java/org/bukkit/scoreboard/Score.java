// Stand-in for Paper's org.bukkit.scoreboard.Score: only the members NorsaRia calls.
package org.bukkit.scoreboard;

public interface Score {
}
