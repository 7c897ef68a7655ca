/*
 * Answers Vault chat queries from the plugin's prefix service and the ranks module. Every prefix,
 * tag and display name goes through Styled.convert using vault.chat.format and
 * vault.chat.small-caps, which are read on each call rather than cached. Lookups by name only find
 * online players through getPlayerExact, so offline or unknown players get empty strings or the
 * caller's default. Every setter has an empty body, and the double and boolean getters always
 * return the default.
 */
package com.norsaria.modules.integrations;

import com.norsaria.NorsaRia;
import com.norsaria.modules.ranks.Rank;
import com.norsaria.modules.ranks.RanksModule;

import java.util.Locale;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Read-only Vault chat backed by the plugin's prefixes and the ranks module;
 * all setters are no-ops. Text is converted into the format configured under
 * {@code vault.chat.format}.
 */
final class VaultChatProvider extends Chat {

    private final IntegrationsModule module;
    private final NorsaRia core;

    VaultChatProvider(IntegrationsModule module, Permission permission) {
        // Vault's Chat is built on a Permission; VaultHook passes the highest-priority registered
        // provider, or its own when none exists.
        super(permission);
        this.module = module;
        this.core = module.plugin();
    }

    @Override public String getName() { return "NorsaRia"; }

    /** Only while both the plugin and the integrations module are enabled. */
    @Override public boolean isEnabled() { return core.isEnabled() && module.isEnabled(); }

    /**
     * Defaults are legacy output with small caps, so with no config a prefix comes back as
     * section-sign text.
     */
    private String convert(String miniMessage) {
        return Styled.convert(
                miniMessage,
                module.config().getString("vault.chat.format", "legacy"),
                module.config().getBoolean("vault.chat.small-caps", true));
    }

    /**
     * A null player, meaning offline or not found, yields an empty prefix.
     */
    private String prefixOf(Player player) {
        return player == null ? "" : convert(core.prefixes().prefix(player));
    }

    private String suffixOf(Player player) {
        if (player == null) return "";
        // Suffixes are served only when vault.chat.suffix is "tag", in any case, which is also the
        // default; any other value gives an empty suffix.
        if (!module.config().getString("vault.chat.suffix", "tag").equalsIgnoreCase("tag")) return "";
        return convert(RanksModule.tagOf(player));
    }

    @Override public String getPlayerPrefix(String world, String player) {
        // An exact-name match that finds online players only.
        return prefixOf(Bukkit.getPlayerExact(player));
    }

    @Override public String getPlayerPrefix(String world, OfflinePlayer player) {
        // getPlayer is null for an offline player, and prefixOf turns that into "".
        return prefixOf(player.getPlayer());
    }

    @Override public String getPlayerSuffix(String world, String player) {
        return suffixOf(Bukkit.getPlayerExact(player));
    }

    @Override public String getPlayerSuffix(String world, OfflinePlayer player) {
        return suffixOf(player.getPlayer());
    }

    @Override public void setPlayerPrefix(String world, String player, String prefix) {}
    @Override public void setPlayerSuffix(String world, String player, String suffix) {}

    /**
     * Null when the ranks module has no instance or no group name was given.
     */
    private static Rank rank(String id) {
        RanksModule ranks = RanksModule.instance();
        return ranks == null || id == null ? null : ranks.rank(id);
    }

    @Override public String getGroupPrefix(String world, String group) {
        Rank rank = rank(group);
        return rank == null ? "" : convert(rank.prefix());
    }

    @Override public String getGroupSuffix(String world, String group) {
        // Groups never carry a suffix.
        return "";
    }

    @Override public void setGroupPrefix(String world, String group, String prefix) {}
    @Override public void setGroupSuffix(String world, String group, String suffix) {}

    @Override public int getPlayerInfoInteger(String world, String player, String node, int defaultValue) {
        Player online = Bukkit.getPlayerExact(player);
        // Only the node "weight", in any case, is answered, and only for online players;
        // "priority" or an offline name returns defaultValue.
        return online != null && "weight".equalsIgnoreCase(node) ? core.prefixes().weight(online) : defaultValue;
    }

    @Override public int getGroupInfoInteger(String world, String group, String node, int defaultValue) {
        Rank rank = rank(group);
        // Same "weight" rule as for players, answered from the rank itself.
        return rank != null && "weight".equalsIgnoreCase(node) ? rank.weight() : defaultValue;
    }

    @Override public void setPlayerInfoInteger(String world, String player, String node, int value) {}
    @Override public void setGroupInfoInteger(String world, String group, String node, int value) {}

    /**
     * No double or boolean info is stored, so these getters return the caller's default.
     */
    @Override public double getPlayerInfoDouble(String world, String player, String node, double defaultValue) {
        return defaultValue;
    }
    @Override public void setPlayerInfoDouble(String world, String player, String node, double value) {}
    @Override public double getGroupInfoDouble(String world, String group, String node, double defaultValue) {
        return defaultValue;
    }
    @Override public void setGroupInfoDouble(String world, String group, String node, double value) {}

    @Override public boolean getPlayerInfoBoolean(String world, String player, String node, boolean defaultValue) {
        return defaultValue;
    }
    @Override public void setPlayerInfoBoolean(String world, String player, String node, boolean value) {}
    @Override public boolean getGroupInfoBoolean(String world, String group, String node, boolean defaultValue) {
        return defaultValue;
    }
    @Override public void setGroupInfoBoolean(String world, String group, String node, boolean value) {}

    @Override public String getPlayerInfoString(String world, String player, String node, String defaultValue) {
        Player online = Bukkit.getPlayerExact(player);
        if (online == null || node == null) return defaultValue;
        return switch (node.toLowerCase(Locale.ROOT)) {
            // The rank id is returned unconverted because it is an identifier; only display text
            // goes through convert.
            case "rank", "group" -> core.prefixes().rankId(online);
            case "rank-name", "rank_name" -> convert(RanksModule.rankDisplayName(online));
            default -> defaultValue;
        };
    }

    @Override public void setPlayerInfoString(String world, String player, String node, String value) {}

    @Override public String getGroupInfoString(String world, String group, String node, String defaultValue) {
        Rank rank = rank(group);
        if (rank == null || node == null) return defaultValue;
        return switch (node.toLowerCase(Locale.ROOT)) {
            // Three spellings of the node map to the rank's display name, converted like prefixes.
            case "name", "display-name", "display_name" -> convert(rank.displayName());
            default -> defaultValue;
        };
    }

    @Override public void setGroupInfoString(String world, String group, String node, String value) {}
}
