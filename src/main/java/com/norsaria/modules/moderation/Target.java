package com.norsaria.modules.moderation;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Who a punishment is aimed at: a player (uuid, name and last known ip, which may be null) or a
 * bare ip address (no uuid; the name is the address).
 */
record Target(UUID uuid, String name, String ip) {

    static Target of(Player player) {
        return new Target(player.getUniqueId(), player.getName(), ipOf(player));
    }

    static Target ip(String ip) {
        return new Target(null, ip, ip);
    }

    /** The player's address in the same form the pre-login listener records, or null. */
    static String ipOf(Player player) {
        InetSocketAddress address = player.getAddress();
        return address == null || address.getAddress() == null ? null : address.getAddress().getHostAddress();
    }

    boolean isIpOnly() {
        return uuid == null;
    }
}
