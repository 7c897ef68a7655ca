// Stand-in for Paper's org.bukkit.scoreboard.Team: only the members NorsaRia calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/** A team of a scoreboard: entries with a shared prefix, suffix, colour and options. */
public interface Team {

    /** A team option. */
    enum Option {
        NAME_TAG_VISIBILITY,
        DEATH_MESSAGE_VISIBILITY,
        COLLISION_RULE
    }

    /** A value of a team option. */
    enum OptionStatus {
        ALWAYS,
        NEVER,
        FOR_OTHER_TEAMS,
        FOR_OWN_TEAM
    }

    String getName();

    void addEntry(String entry);

    boolean hasEntry(String entry);

    Component prefix();

    void prefix(Component prefix);

    Component suffix();

    void suffix(Component suffix);

    boolean hasColor();

    NamedTextColor color();

    void color(NamedTextColor color);

    OptionStatus getOption(Option option);

    void setOption(Option option, OptionStatus status);

    void unregister();
}
