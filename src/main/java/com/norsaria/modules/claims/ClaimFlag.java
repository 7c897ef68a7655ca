package com.norsaria.modules.claims;

/**
 * Per-claim behaviour switches, each identified by a storage key.
 */
public enum ClaimFlag {
    /**
     * These keys are written by Claim.serializeFlags. Renaming one drops stored overrides when
     * they are parsed back.
     */
    PVP("pvp"),
    EXPLOSIONS("explosions"),
    MOB_SPAWNING("mob-spawning"),
    FIRE_SPREAD("fire-spread"),
    ENTRY("entry"),
    ITEM_PICKUP("item-pickup"),
    INTERACT("interact"),
    GREETING("greeting");

    private final String key;

    ClaimFlag(final String key) { this.key = key; }

    public String key() { return this.key; }

    /** Looks a flag up by its key or enum name, ignoring case; {@code null} if none matches. */
    public static ClaimFlag byKey(final String key) {
        if (key == null) return null;
        // Accepts either form, so "mob-spawning" and "MOB_SPAWNING" both resolve. It is a linear
        // scan.
        for (final ClaimFlag flag : ClaimFlag.values()) if (flag.key.equalsIgnoreCase(key) || flag.name().equalsIgnoreCase(key)) return flag;
        return null;
    }
}
