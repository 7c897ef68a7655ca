// Stand-in for Vault's net.milkbowl.vault.permission.Permission: only the members NorsaRia calls.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** A permissions provider offered through the services manager: player nodes and groups, per world (null = all). */
public abstract class Permission {

    /** The plug-in behind the provider. */
    protected Plugin plugin;

    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract boolean hasSuperPermsCompat();

    public abstract boolean hasGroupSupport();

    public abstract boolean playerHas(String world, String player, String permission);

    /**
     * Abstract here, so every subclass must implement it. In Vault the OfflinePlayer overloads are
     * concrete and pass the player's name on to the String overload.
     */
    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);

    public abstract boolean playerAdd(String world, String player, String permission);

    public abstract boolean playerAdd(String world, OfflinePlayer player, String permission);

    public abstract boolean playerRemove(String world, String player, String permission);

    public abstract boolean playerRemove(String world, OfflinePlayer player, String permission);

    public abstract boolean groupHas(String world, String group, String permission);

    public abstract boolean groupAdd(String world, String group, String permission);

    public abstract boolean groupRemove(String world, String group, String permission);

    public abstract boolean playerInGroup(String world, String player, String group);

    public abstract boolean playerInGroup(String world, OfflinePlayer player, String group);

    public abstract boolean playerAddGroup(String world, String player, String group);

    public abstract boolean playerAddGroup(String world, OfflinePlayer player, String group);

    public abstract boolean playerRemoveGroup(String world, String player, String group);

    public abstract boolean playerRemoveGroup(String world, OfflinePlayer player, String group);

    public abstract String[] getPlayerGroups(String world, String player);

    public abstract String[] getPlayerGroups(String world, OfflinePlayer player);

    public abstract String getPrimaryGroup(String world, String player);

    public abstract String getPrimaryGroup(String world, OfflinePlayer player);

    public abstract String[] getGroups();
}
