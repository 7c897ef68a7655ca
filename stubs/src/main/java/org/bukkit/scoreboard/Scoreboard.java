// Stand-in for Paper's org.bukkit.scoreboard.Scoreboard: only the members NorsaRia calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

/** A scoreboard: objectives with scores per entry, and teams. */
public interface Scoreboard {

    Objective registerNewObjective(String name, Criteria criteria, Component displayName);

    void clearSlot(DisplaySlot slot);

    void resetScores(String entry);

    Team registerNewTeam(String name);

    Team getTeam(String name);

    Set<Team> getTeams();
}
