package com.norsaria.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Per-player cooldowns in seconds. */
public final class Cooldowns {

    /** Player → the wall-clock millisecond the cooldown ends. */
    private final Map<UUID, Long> until = new ConcurrentHashMap<>();

    /** Starts a cooldown; zero or less clears it. */
    public void set(UUID uuid, long seconds) {
        if (seconds <= 0) until.remove(uuid);
        else until.put(uuid, System.currentTimeMillis() + seconds * 1000L);
    }

    /** Whole seconds left, rounded up; 0 when ready. */
    public long remaining(UUID uuid) {
        Long end = until.get(uuid);
        if (end == null) return 0;
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
            until.remove(uuid, end);
            return 0;
        }
        return (left + 999) / 1000;
    }

    public void clear(UUID uuid) {
        until.remove(uuid);
    }
}
