package com.norsaria.service;

import org.bukkit.entity.Player;

/**
 * Supplies rank styling for chat, tab list and name tags. The ranks module installs one through
 * {@code NorsaRia.prefixes(provider)}; until then {@link #NONE} answers.
 */
public interface PrefixProvider {

    /** Used while no rank system is active: no prefix, no style, rank "default", weight 0. */
    PrefixProvider NONE = new PrefixProvider() {
        @Override public String prefix(Player player) { return ""; }
        @Override public String nameStyle(Player player) { return ""; }
        @Override public String rankId(Player player) { return "default"; }
        @Override public int weight(Player player) { return 0; }
    };

    /** MiniMessage prefix shown before the name; "" for none. */
    String prefix(Player player);

    /** MiniMessage opening tags applied to the name; "" for none. */
    String nameStyle(Player player);

    /** The rank's id; never null. */
    String rankId(Player player);

    /** Sort weight; higher ranks weigh more. */
    int weight(Player player);
}
