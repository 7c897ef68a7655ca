// Stand-in for Paper's org.bukkit.scoreboard.ScoreboardManager: only the members NorsaRia calls.
package org.bukkit.scoreboard;

/** Hands out the main scoreboard and new private ones. */
public interface ScoreboardManager {

    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
