package com.norsaria.modules.duels;

import java.util.Locale;

/** Built-in game-mode categories a kit can be played as. */
enum DuelMode {
    CLASSIC, SUMO, BRIDGE, BEDFIGHT, FIREBALL;

    /** Modes with bed objectives. */
    boolean beds() {
        return this == BEDFIGHT || this == FIREBALL;
    }

    /** Players respawn after a death on this mode instead of being eliminated. */
    boolean respawns() {
        // This covers the same modes as needsRegion.
        return this == BRIDGE || beds();
    }

    /** The map needs per-arena region corners. */
    boolean needsRegion() {
        return this == BRIDGE || beds();
    }

    String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses any spelling a kit file or command might use. */
    static DuelMode parse(String input) {
        if (input == null) return null;
        // Dashes become underscores, so "bed-fight" becomes "BED_FIGHT" and matches the alias
        // below.
        String v = input.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        // Aliases are checked first because they are not constant names.
        if (v.equals("BED") || v.equals("BEDWARS") || v.equals("BED_FIGHT")) return BEDFIGHT;
        if (v.equals("FIREBALL_FIGHT") || v.equals("FIREBALLFIGHT")) return FIREBALL;
        if (v.equals("THE_BRIDGE")) return BRIDGE;
        try {
            return DuelMode.valueOf(v);
        } catch (IllegalArgumentException e) {
            // Callers skip unknown modes when they get null.
            return null;
        }
    }
}
