// Stand-in for Paper's org.bukkit.scoreboard.Score: only the members NorsaRia calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/** The score of one entry for one objective. */
public interface Score {

    void setScore(int score);

    boolean isScoreSet();

    void customName(Component name);
}
