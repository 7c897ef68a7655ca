package com.norsaria.modules.crates;

import java.util.Locale;

/**
 * The animation shown when a crate is opened.
 *
 * <p>The first six are chest GUIs. The last four are world-rendered scenes.
 */
public enum AnimationType {
    ROULETTE(false),
    MYSTERY(false),
    WHEEL(false),
    SLOTS(false),
    /** Items fall through columns, building up until the winner drops into the centre. */
    CASCADE(false),
    INSTANT(false),

    WORLD(true),
    METEOR(true),
    VORTEX(true),
    /** Four pedestals open a magic circle, converge their items, and summon the reward. */
    ALTAR(true);

    /**
     * True for scenes rendered in the world; false for chest GUIs.
     */
    private final boolean world;

    AnimationType(boolean world) {
        this.world = world;
    }

    /** Returns true for animations played in the world rather than in a GUI. */
    public boolean isWorld() {
        return world;
    }

    /**
     * Parses a config value, falling back when it is missing or unknown.
     *
     * @param input the configured value
     * @param fallback used when {@code input} does not name a known type
     * @return the matching type
     */
    public static AnimationType parse(String input, AnimationType fallback) {
        if (input == null) {
            return fallback;
        }
        try {
            // Trimming and Locale.ROOT let " altar" and "Altar" match regardless of the server's
            // default locale.
            return AnimationType.valueOf(input.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
