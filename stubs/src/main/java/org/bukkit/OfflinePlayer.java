// Stand-in for Paper's org.bukkit.OfflinePlayer: only the members NorsaRia calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player known to the server, online or not. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isOp();

    /** The online player, or null. */
    Player getPlayer();

    boolean hasPlayedBefore();
}
