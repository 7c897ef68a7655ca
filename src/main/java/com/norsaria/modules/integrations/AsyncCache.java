package com.norsaria.modules.integrations;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Returns cached values immediately and refreshes stale entries asynchronously.
 *
 * <p>Reads never block on the loader: an uncached key returns the caller's
 * {@code fallback} while a single background load is scheduled for it.
 *
 * @param <V> the cached value type
 */
final class AsyncCache<V> {

    private static final int MAX_ENTRIES = 5000;

    private record Entry<V>(V value, long loaded) { }

    private final Map<UUID, Entry<V>> values = new ConcurrentHashMap<>();
    private final Set<UUID> loading = ConcurrentHashMap.newKeySet();
    private final Function<UUID, CompletableFuture<V>> loader;
    private volatile long ttlMillis;

    /**
     * @param ttlMillis cache lifetime per entry
     * @param loader produces a fresh value for an id
     */
    AsyncCache(long ttlMillis, Function<UUID, CompletableFuture<V>> loader) {
        this.ttlMillis = ttlMillis;
        this.loader = loader;
    }

    /** Updates the entry lifetime. */
    void ttl(long millis) {
        // The setter floors the lifetime at one second; the constructor keeps its value unchanged.
        this.ttlMillis = Math.max(1000, millis);
    }

    /**
     * Returns the cached value or {@code fallback}, never blocking.
     *
     * @param uuid id to look up
     * @param fallback value returned until the cache warms
     * @return cached or fallback value
     */
    V get(UUID uuid, V fallback) {
        Entry<V> entry = values.get(uuid);
        // A stale entry is still returned below while its refresh runs in the background.
        if (entry == null || System.currentTimeMillis() - entry.loaded() > ttlMillis) {
            refresh(uuid);
        }
        // A cached null value is answered with the fallback.
        return entry != null && entry.value() != null ? entry.value() : fallback;
    }

    private void refresh(UUID uuid) {
        // The loading set allows at most one load per id to be in flight.
        if (!loading.add(uuid)) return;
        // Past 5000 entries the whole map is dropped rather than evicting single entries.
        if (values.size() > MAX_ENTRIES) values.clear();
        CompletableFuture<V> future;
        try {
            future = loader.apply(uuid);
        } catch (Exception ignored) {
            // A loader that throws synchronously must not wedge the uuid in `loading`.
            loading.remove(uuid);
            return;
        }
        future.whenComplete((value, error) -> {
            // A failed load keeps the old entry, which stays stale, so the next read retries.
            if (error == null) values.put(uuid, new Entry<>(value, System.currentTimeMillis()));
            loading.remove(uuid);
        });
    }

    /** Drops the cached value so the next read schedules a fresh load. */
    void invalidate(UUID uuid) {
        // A load already in flight still stores its result after this removal.
        values.remove(uuid);
    }

    /** Drops every cached value. */
    void clear() {
        values.clear();
    }
}
