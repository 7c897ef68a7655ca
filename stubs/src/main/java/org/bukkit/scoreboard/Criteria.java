// Stand-in for Paper's org.bukkit.scoreboard.Criteria: only the members NorsaRia calls.
package org.bukkit.scoreboard;

/** What drives an objective's scores. */
public interface Criteria {

    /** Scores only a plug-in changes. */
    Criteria DUMMY = () -> "dummy";

    String getName();
}
