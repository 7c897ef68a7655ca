package com.norsaria.modules.moderation;

import java.util.Locale;

public enum PunishmentType {

    BAN,
    /** A ban on an address. */
    IPBAN,
    MUTE,
    WARN,
    /** Removes a player once; never stays in force. */
    KICK;

    /** Whether the type stays in force over time (everything but kick). */
    public boolean lasting() {
        return this != KICK;
    }

    /**
     * Case-insensitive; a null or unknown name gives null instead of throwing.
     */
    public static PunishmentType parse(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
