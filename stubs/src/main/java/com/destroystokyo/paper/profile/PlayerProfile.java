// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: only the members NorsaRia calls.
package com.destroystokyo.paper.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** A player's game profile: id and name, and whether it carries skin textures. */
public interface PlayerProfile {

    UUID getId();

    String getName();

    boolean hasTextures();

    /** The profile as the session server knows it (the stand-in has no session server: a copy). */
    CompletableFuture<PlayerProfile> update();
}
