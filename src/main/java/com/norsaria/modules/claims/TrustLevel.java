/*
 * Ordered trust tiers in which declaration order sets rank: includes compares ordinals, so a
 * higher tier covers every lower one.
 */
package com.norsaria.modules.claims;

import java.util.Locale;

public enum TrustLevel {
    ACCESS, CONTAINERS, BUILD, MANAGER;

    public String key() { return name().toLowerCase(Locale.ROOT); }

    public boolean includes(TrustLevel needed) { return ordinal() >= needed.ordinal(); }

    TrustLevel next(boolean allowManager) {
        // Steps to the next tier and wraps MANAGER to ACCESS; when managers are not allowed, BUILD
        // also goes to ACCESS.
        TrustLevel next = values()[(ordinal() + 1) % values().length];
        return next == MANAGER && !allowManager ? ACCESS : next;
    }

    public static TrustLevel parse(String input) {
        if (input == null) return null;
        // Accepts several lowercase aliases per tier; unknown or null input gives null.
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "access", "a", "use" -> ACCESS;
            case "containers", "container", "c", "chest", "chests", "inventory" -> CONTAINERS;
            case "build", "b", "builder", "full" -> BUILD;
            case "manager", "manage", "m", "permission", "permissions" -> MANAGER;
            default -> null;
        };
    }
}
