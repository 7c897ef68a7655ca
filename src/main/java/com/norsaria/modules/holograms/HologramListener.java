package com.norsaria.modules.holograms;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;

/**
 * Lifecycle glue: spawns holograms when their chunks load, removes tagged
 * entities no hologram tracks, and heals renders after a world loads.
 */
final class HologramListener implements Listener {

    private final HologramsModule module;

    HologramListener(HologramsModule module) {
        this.module = module;
    }

    /** When a chunk loads, spawns the holograms in it that aren't already live. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        String world = chunk.getWorld().getName();
        // The cheap world-name check runs first, so only holograms in this world get their
        // location parsed.
        List<Hologram> inChunk = module.storage().all().stream().filter(h -> {
            if (!h.worldName().equals(world)) {
                return false;
            }
            Location loc = h.location();
            // Arithmetic shift floors, which division does not. Block x = -17 gives chunk -2,
            // while -17 / 16 would give -1.
            return loc != null && loc.getBlockX() >> 4 == chunk.getX()
                    && loc.getBlockZ() >> 4 == chunk.getZ();
        }).toList();
        if (inChunk.isEmpty()) {
            return;
        }
        // Runs on a later tick. The module may be disabled by then, and isSpawned() skips
        // holograms that are already live.
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            if (!module.isEnabled()) {
                return;
            }
            for (Hologram h : inChunk) {
                if (!h.isSpawned()) {
                    module.renderer().spawn(h);
                }
            }
        });
    }

    /** Removes tagged hologram entities that no hologram tracks. */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (org.bukkit.entity.Entity entity : event.getEntities()) {
            // Removes tagged entities that no live hologram tracks.
            if (module.renderer().isTagged(entity)
                    && !module.renderer().isTracked(entity)) {
                entity.remove();
            }
        }
    }

    @EventHandler
    public void onWorldLoad(org.bukkit.event.world.WorldLoadEvent event) {
        // Waits 20 ticks after the world loads before healing, and only if the module is still
        // enabled.
        Bukkit.getScheduler().runTaskLater(module.plugin(), () -> {
            if (module.isEnabled()) {
                module.renderer().heal();
            }
        }, 20L);
    }
}
