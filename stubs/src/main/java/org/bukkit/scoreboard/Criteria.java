// Stand-in for Paper's org.bukkit.scoreboard.Criteria: only the members NorsaRia calls.
package org.bukkit.scoreboard;

public interface Criteria {
}
