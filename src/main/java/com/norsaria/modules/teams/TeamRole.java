package com.norsaria.modules.teams;

import java.util.Locale;

/**
 * A member's rank in a team. The key is what {@code teams_members.role} stores and what
 * {@code roles.<key>} in the config is named by.
 */
public enum TeamRole {

    MEMBER(1),
    ADMIN(2),
    OWNER(3);

    private final int weight;

    TeamRole(int weight) {
        this.weight = weight;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int weight() {
        return weight;
    }

    /** Whether this role is strictly higher than {@code other}. */
    public boolean above(TeamRole other) {
        return weight > other.weight;
    }

    /** The next role up, or null: ownership only moves by transfer. */
    public TeamRole promoted() {
        return this == MEMBER ? ADMIN : null;
    }

    /** The next role down, or null: the owner is never demoted, only replaced by transfer. */
    public TeamRole demoted() {
        return this == ADMIN ? MEMBER : null;
    }

    /** The role with this key, ignoring case; IllegalArgumentException for anything else. */
    public static TeamRole parse(String key) {
        if (key == null) throw new IllegalArgumentException("No team role");
        return valueOf(key.toUpperCase(Locale.ROOT));
    }
}
