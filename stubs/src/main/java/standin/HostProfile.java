// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.destroystokyo.paper.profile.PlayerProfile;

/** A game profile of an offline-mode server: an id and a name, never skin textures. */
public final class HostProfile implements PlayerProfile {

    private final UUID id;
    private final String name;

    public HostProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasTextures() {
        return false;
    }

    /** There is no session server to ask: the profile stays as it is. */
    @Override
    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.completedFuture(this);
    }
}
