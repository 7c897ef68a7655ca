/*
 * Keeps every loaded claim in one registry and, alongside it, per-owner lists, an admin-claim
 * list, per-world spatial indexes and a cache of player data keyed by UUID. add, remove and
 * reshape are the only paths that change a claim's index entries, so calling Claim.bounds directly
 * would leave the chunk buckets stale. Point lookups hash the block's 16×16 chunk cell, test the
 * claims bucketed there, then fall back to the world's large-claim list. clear resets everything,
 * including the id counter, before a reload.
 */
package com.norsaria.modules.claims;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Identity map plus indexes: per-world spatial buckets (16×16 chunk cells),
 * owner lists, and the in-memory player cache. Claims spanning more than
 * {@code maxChunksPerClaim} chunks bypass bucketing — see
 * {@link WorldIndex#large} — so one is never fanned out across many chunks.
 */
final class ClaimManager {
    /**
     * Keyed by claim id; the linked map makes all() iterate in insertion order.
     */
    private final Map<Integer, Claim> claims = new LinkedHashMap<>();
    private final Map<String, WorldIndex> worlds = new HashMap<>();
    private final Map<UUID, List<Claim>> byOwner = new HashMap<>();
    private final List<Claim> adminClaims = new ArrayList<>();
    private final Map<UUID, PlayerClaimData> players = new HashMap<>();
    private int nextId = 1;
    private int maxChunksPerClaim = 2048;

    /**
     * Values below 16 are raised to 16, so a claim is only ever treated as large when it spans
     * more than 16 chunk cells.
     */
    void maxChunksPerClaim(final int max) { this.maxChunksPerClaim = Math.max(16, max); }

    void clear() {
        this.claims.clear(); this.worlds.clear(); this.byOwner.clear(); this.adminClaims.clear(); this.players.clear();
        this.nextId = 1;
    }

    /**
     * Post-increment: returns the current id and advances the counter, so consecutive calls give
     * 1, 2, 3 after a clear.
     */
    int nextId() { return this.nextId++; }

    void add(final Claim claim) {
        this.claims.put(claim.id(), claim);
        // Claims loaded with stored ids push the counter past them; adding id 40 while nextId is 5
        // makes it 41, so later nextId() calls cannot reuse a loaded id.
        this.nextId = Math.max(this.nextId, claim.id() + 1);
        if (claim.isAdmin()) this.adminClaims.add(claim);
        else this.byOwner.computeIfAbsent(claim.owner(), k -> new ArrayList<>()).add(claim);
        this.index(claim);
    }

    void remove(final Claim claim) {
        // A claim that is not registered returns here, leaving the owner lists and indexes
        // untouched.
        if (this.claims.remove(claim.id()) == null) return;
        if (claim.isAdmin()) this.adminClaims.remove(claim);
        else {
            final List<Claim> owned = this.byOwner.get(claim.owner());
            if (owned != null) { owned.remove(claim); if (owned.isEmpty()) this.byOwner.remove(claim.owner()); }
        }
        this.unindex(claim);
    }

    /** Re-points {@link WorldIndex#chunks} after a {@link Claim#bounds(int, int, int, int)} mutation. */
    void reshape(final Claim claim, final int x1, final int z1, final int x2, final int z2) {
        // Unindexing must happen while the claim still has its old bounds, because unindex walks
        // the cells those bounds cover; mutating first would leave references in the old buckets.
        this.unindex(claim);
        claim.bounds(x1, z1, x2, z2);
        this.index(claim);
    }

    Claim get(final int id) { return this.claims.get(id); }
    Collection<Claim> all() { return Collections.unmodifiableCollection(this.claims.values()); }
    List<Claim> owned(final UUID owner) {
        final List<Claim> owned = this.byOwner.get(owner);
        return owned == null ? List.of() : Collections.unmodifiableList(owned);
    }
    List<Claim> adminClaims() { return Collections.unmodifiableList(this.adminClaims); }
    Set<UUID> owners() { return Collections.unmodifiableSet(this.byOwner.keySet()); }

    long used(final UUID owner) {
        long sum = 0;
        for (final Claim claim : this.owned(owner)) sum += claim.area();
        return sum;
    }

    /**
     * Packs the cell into one long: cx in the high 32 bits and cz in the low 32. Masking cz stops
     * a negative value from sign-extending over cx, so cx=1, cz=-1 gives 0x00000001FFFFFFFF.
     */
    private static long chunkKey(final int cx, final int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    /**
     * Shifting right by 4 floors toward negative infinity, so minX=-1 and maxX=16 give cells -1 to
     * 1, which is three columns; the long multiply avoids int overflow on huge claims.
     */
    private long chunkCount(final Claim claim) {
        return (long) ((claim.maxX() >> 4) - (claim.minX() >> 4) + 1) * ((claim.maxZ() >> 4) - (claim.minZ() >> 4) + 1);
    }

    private void index(final Claim claim) {
        final WorldIndex world = this.worlds.computeIfAbsent(claim.worldName(), w -> new WorldIndex());
        world.all.add(claim);
        // Large claims still go into all, so overlapping() and hasClaims() see them.
        if (this.chunkCount(claim) > this.maxChunksPerClaim) { world.large.add(claim); return; }
        for (int cx = claim.minX() >> 4; cx <= claim.maxX() >> 4; cx++)
            for (int cz = claim.minZ() >> 4; cz <= claim.maxZ() >> 4; cz++)
                world.chunks.computeIfAbsent(chunkKey(cx, cz), k -> new ArrayList<>(1)).add(claim);
    }

    private void unindex(final Claim claim) {
        final WorldIndex world = this.worlds.get(claim.worldName());
        if (world == null) return;
        world.all.remove(claim);
        // Membership in large decides the path rather than a fresh chunk count, so changing
        // maxChunksPerClaim between index and unindex still removes the claim from the right
        // place.
        if (!world.large.remove(claim))
            for (int cx = claim.minX() >> 4; cx <= claim.maxX() >> 4; cx++)
                for (int cz = claim.minZ() >> 4; cz <= claim.maxZ() >> 4; cz++) {
                    final long key = chunkKey(cx, cz);
                    final List<Claim> list = world.chunks.get(key);
                    if (list != null) { list.remove(claim); if (list.isEmpty()) world.chunks.remove(key); }
                }
        // Dropping an emptied world lets hasClaims report false for it.
        if (world.all.isEmpty()) this.worlds.remove(claim.worldName());
    }

    boolean hasClaims(final World world) { return world != null && this.worlds.containsKey(world.getName()); }

    Claim at(final World world, final int x, final int y, final int z) {
        if (world == null) return null;
        final WorldIndex wi = this.worlds.get(world.getName());
        if (wi == null) return null;
        // Returns the first claim found that contains the block, searching the cell bucket before
        // the large list.
        final List<Claim> list = wi.chunks.get(chunkKey(x >> 4, z >> 4));
        if (list != null) for (final Claim claim : list) if (claim.contains(x, y, z)) return claim;
        for (final Claim claim : wi.large) if (claim.contains(x, y, z)) return claim;
        return null;
    }

    Claim at(final Location location) {
        return location == null || location.getWorld() == null ? null : this.at(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    Claim at(final Block block) { return this.at(block.getWorld(), block.getX(), block.getY(), block.getZ()); }

    /** Horizontal-only lookup ignoring {@link Claim#minY() minY}. */
    Claim at2D(final World world, final int x, final int z) {
        if (world == null) return null;
        final WorldIndex wi = this.worlds.get(world.getName());
        if (wi == null) return null;
        final List<Claim> list = wi.chunks.get(chunkKey(x >> 4, z >> 4));
        if (list != null) for (final Claim claim : list) if (claim.contains2D(x, z)) return claim;
        for (final Claim claim : wi.large) if (claim.contains2D(x, z)) return claim;
        return null;
    }

    Claim at2D(final Location location) {
        return location == null || location.getWorld() == null ? null : this.at2D(location.getWorld(), location.getBlockX(), location.getBlockZ());
    }

    /** Every claim whose horizontal footprint overlaps [{@code ax..bx} x {@code az..bz}], excluding {@code exclude}. */
    List<Claim> overlapping(final String world, final int ax, final int az, final int bx, final int bz, final Claim exclude) {
        final WorldIndex wi = this.worlds.get(world);
        if (wi == null) return List.of();
        final Set<Claim> found = new LinkedHashSet<>();
        // For a query covering more than 4096 cells, one pass over every claim in the world is
        // used instead of visiting each cell. The set removes duplicates that arise because one
        // claim sits in several buckets.
        final long chunks = (long) ((bx >> 4) - (ax >> 4) + 1) * ((bz >> 4) - (az >> 4) + 1);
        if (chunks > 4096) {
            for (final Claim claim : wi.all) if (claim != exclude && claim.intersects(ax, az, bx, bz)) found.add(claim);
        } else {
            for (int cx = ax >> 4; cx <= bx >> 4; cx++)
                for (int cz = az >> 4; cz <= bz >> 4; cz++) {
                    final List<Claim> list = wi.chunks.get(chunkKey(cx, cz));
                    if (list != null) for (final Claim claim : list) if (claim != exclude && claim.intersects(ax, az, bx, bz)) found.add(claim);
                }
            for (final Claim claim : wi.large) if (claim != exclude && claim.intersects(ax, az, bx, bz)) found.add(claim);
        }
        return new ArrayList<>(found);
    }

    PlayerClaimData player(final UUID uuid) { return this.players.get(uuid); }
    void putPlayer(final PlayerClaimData data) { this.players.put(data.uuid, data); }
    Collection<PlayerClaimData> players() { return Collections.unmodifiableCollection(this.players.values()); }

    /**
     * Linear, case-insensitive scan of the cached players that returns the first matching name.
     */
    PlayerClaimData playerByName(final String name) {
        final String lower = name.toLowerCase(Locale.ROOT);
        for (final PlayerClaimData data : this.players.values())
            if (data.name != null && data.name.toLowerCase(Locale.ROOT).equals(lower)) return data;
        return null;
    }

    /**
     * Per-world index. Each claim in the world is in all, plus either in large or in every chunks
     * bucket its bounds touch, never both.
     */
    private static final class WorldIndex {
        final Map<Long, List<Claim>> chunks = new HashMap<>();
        final List<Claim> large = new ArrayList<>();
        final List<Claim> all = new ArrayList<>();
    }
}
