// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: only the members NorsaRia calls.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.OfflinePlayer;

/** A head's owner. */
public interface SkullMeta extends ItemMeta {

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    boolean setOwningPlayer(OfflinePlayer player);
}
