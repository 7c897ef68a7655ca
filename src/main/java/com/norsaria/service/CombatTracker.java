package com.norsaria.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** Who is combat-tagged and until when. The combat module tags; other modules ask. */
public final class CombatTracker {

    /** Player → the wall-clock millisecond the tag ends. */
    private final Map<UUID, Long> tags = new ConcurrentHashMap<>();

    /** Tags (or re-tags) a player for that many seconds from now. */
    public void tag(Player player, int seconds) {
        tags.put(player.getUniqueId(), System.currentTimeMillis() + seconds * 1000L);
    }

    public boolean isTagged(Player player) {
        return remaining(player) > 0;
    }

    /** Whole seconds left, rounded up; 0 when not tagged. */
    public long remaining(Player player) {
        Long until = tags.get(player.getUniqueId());
        if (until == null) return 0;
        long left = until - System.currentTimeMillis();
        if (left <= 0) {
            tags.remove(player.getUniqueId(), until);
            return 0;
        }
        return (left + 999) / 1000;
    }

    public void untag(Player player) {
        tags.remove(player.getUniqueId());
    }
}
