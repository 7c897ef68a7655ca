// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player who is not online (known from an earlier login, or only by name or id). */
final class HostOfflinePlayer implements OfflinePlayer {

    private final Players players;
    private final UUID id;
    private final String name;

    HostOfflinePlayer(Players players, UUID id, String name) {
        this.players = players;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return players.getPlayer(id) != null;
    }

    @Override
    public boolean isOp() {
        return players.isOp(id);
    }

    @Override
    public Player getPlayer() {
        return players.getPlayer(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return players.playedBefore(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && !(o instanceof Player) && id.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "OfflinePlayer[" + name + "]";
    }
}
