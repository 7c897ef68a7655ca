// Stand-in for Paper's org.bukkit.scoreboard.Objective: only the members NorsaRia calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

/** An objective of a scoreboard. */
public interface Objective {

    void displayName(Component name);

    void setDisplaySlot(DisplaySlot slot);

    void numberFormat(NumberFormat format);

    Score getScore(String entry);

    void unregister();
}
