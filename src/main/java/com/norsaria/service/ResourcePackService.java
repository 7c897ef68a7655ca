/*
 * Sends the configured resource pack to each player as they join, reading the url, hash and
 * required flag afresh every time.
 */
package com.norsaria.service;

import com.norsaria.NorsaRia;

import java.net.URI;
import java.util.UUID;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Offers the server resource pack ({@code resource-pack.*} in config.yml) to every player who
 * joins. An empty url turns it off.
 */
public final class ResourcePackService implements Listener {

    private final NorsaRia plugin;

    public ResourcePackService(NorsaRia plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String url = plugin.getConfig().getString("resource-pack.url", "");
        if (url == null || url.isBlank()) return;
        // The pack id is derived from the url bytes, so the same url always yields the same id and
        // a changed url yields a new one.
        ResourcePackInfo pack = ResourcePackInfo.resourcePackInfo(UUID.nameUUIDFromBytes(url.getBytes()),
                URI.create(url.trim()), plugin.getConfig().getString("resource-pack.sha1", ""));
        event.getPlayer().sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                .packs(pack)
                .required(plugin.getConfig().getBoolean("resource-pack.required", false))
                .build());
    }
}
