package com.norsaria.modules.regions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Owns the region geometry and the per-world chunk indexes the queries read.
 *
 * <p>The indexes are never mutated in place: {@link #rebuild} builds a fresh map and then
 * replaces {@link #index} as a whole.
 */
final class RegionManager {

    /** priority DESC, key ASC - the order resolution prefers. */
    private static final Comparator<Region> BY_PRIORITY =
            Comparator.<Region>comparingInt(Region::priority).reversed().thenComparing(Region::key);

    /**
     * chunks maps a packed chunk key to the regions overlapping that chunk. Regions over the chunk
     * cap go only into large and are never in chunks.
     */
    private static final class WorldIndex {
        final Map<Long, List<Region>> chunks = new HashMap<>();
        final List<Region> large = new ArrayList<>();
    }

    /**
     * A TreeMap, so regions iterate in key order and names() comes out sorted. get() lower-cases
     * the name before looking up key().
     */
    private final Map<String, Region> regions = new TreeMap<>();
    /**
     * Keyed by the exact, case-sensitive world name.
     */
    private final Map<String, Region> globals = new HashMap<>();

    /** Snapshot read by queries; swapped wholesale on rebuild. */
    private Map<String, WorldIndex> index = Map.of();
    private Set<RegionFlag> used = EnumSet.noneOf(RegionFlag.class);
    /**
     * 4096 chunks is 64 by 64 chunks, that is 1024 by 1024 blocks.
     */
    private int maxChunksPerRegion = 4096;

    void maxChunksPerRegion(int max) {
        // Clamped to at least 1. The new cap only applies at the next rebuild.
        this.maxChunksPerRegion = Math.max(1, max);
    }

    /**
     * Live maps. Any caller that changes them must call rebuild, or the index and used flags go
     * stale.
     */
    Map<String, Region> regionMap() {
        return regions;
    }

    Map<String, Region> globalMap() {
        return globals;
    }

    Region get(String name) {
        return name == null ? null : regions.get(name.toLowerCase(Locale.ROOT));
    }

    Collection<Region> all() {
        return regions.values();
    }

    Collection<Region> globals() {
        return globals.values();
    }

    /** @return region names with original casing */
    List<String> names() {
        List<String> names = new ArrayList<>(regions.size());
        for (Region region : regions.values()) {
            names.add(region.name());
        }
        return names;
    }

    Region global(String world) {
        return globals.get(world);
    }

    Region globalOrCreate(String world) {
        // A global created here is not counted in the used flags until the next rebuild.
        return globals.computeIfAbsent(world, Region::new);
    }

    /** Register/replace a region and rebuild the index. */
    void add(Region region) {
        regions.put(region.key(), region);
        rebuild();
    }

    void remove(Region region) {
        regions.remove(region.key());
        rebuild();
    }

    /** Full index + used-flag rebuild. */
    void rebuild() {
        Map<String, WorldIndex> fresh = new HashMap<>();
        Set<RegionFlag> flags = EnumSet.noneOf(RegionFlag.class);
        for (Region region : regions.values()) {
            flags.addAll(region.flags().keySet());
            WorldIndex world = fresh.computeIfAbsent(region.worldName(), w -> new WorldIndex());
            // An arithmetic shift is floor division by 16, so negatives land in the right chunk:
            // -1 gives -1 and -17 gives -2.
            int cx1 = region.minX() >> 4;
            int cz1 = region.minZ() >> 4;
            int cx2 = region.maxX() >> 4;
            int cz2 = region.maxZ() >> 4;
            // Computed as a long so huge regions cannot overflow an int. For example, 100 by 100
            // chunks is 10,000, above the default 4096.
            long chunkCount = (long) (cx2 - cx1 + 1) * (cz2 - cz1 + 1);
            if (chunkCount > maxChunksPerRegion) {
                world.large.add(region); // scanned on every query in this world
                continue;
            }
            for (int cx = cx1; cx <= cx2; cx++) {
                for (int cz = cz1; cz <= cz2; cz++) {
                    world.chunks.computeIfAbsent(chunkKey(cx, cz), k -> new ArrayList<>(2)).add(region);
                }
            }
        }
        // Globals only add to the used flags; they are never placed in the chunk index.
        for (Region global : globals.values()) {
            flags.addAll(global.flags().keySet());
        }
        // The finished map is assigned in one step, so a query sees either the old index or the
        // new one, never a partial one.
        index = fresh;
        used = flags;
    }

    private static long chunkKey(int cx, int cz) {
        // cx fills the high 32 bits. cz is masked so a negative value does not sign-extend over
        // them: cx=1, cz=-1 gives 0x00000001FFFFFFFF.
        return ((long) cx) << 32 | (cz & 0xFFFFFFFFL);
    }

    boolean isUsed(RegionFlag flag) {
        return used.contains(flag);
    }

    /**
     * All regions containing the block, in resolution order (priority DESC, key ASC).
     */
    List<Region> at(World world, int x, int y, int z) {
        WorldIndex wi = index.get(world.getName());
        if (wi == null) {
            return List.of();
        }
        List<Region> found = new ArrayList<>(2);
        // A region is in a chunk list at most once and never in both chunks and large, so found
        // holds no duplicates.
        collect(wi.chunks.get(chunkKey(x >> 4, z >> 4)), x, y, z, found);
        collect(wi.large, x, y, z, found);
        if (found.size() > 1) {
            found.sort(BY_PRIORITY);
        }
        return found;
    }

    List<Region> at(Location location) {
        if (location == null || location.getWorld() == null) {
            return List.of();
        }
        return at(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Containing regions as an unordered set (for enter/exit delta comparison). */
    Set<Region> setAt(Location location) {
        List<Region> found = at(location);
        // Order is dropped here; callers only compare membership.
        return found.isEmpty() ? Collections.emptySet() : Set.copyOf(found);
    }

    /** @return whether any region exists in the world - a cheap global fast-path for callers. */
    boolean hasRegions(World world) {
        // Counts only indexed regions; a world with just a global has no index entry.
        return index.containsKey(world.getName());
    }

    private static void collect(List<Region> list, int x, int y, int z, List<Region> out) {
        if (list == null) {
            return;
        }
        for (Region region : list) {
            if (region.contains(x, y, z)) {
                out.add(region);
            }
        }
    }

    /**
     * Effective value of {@code flag} at a block: the highest-priority defining region wins,
     * overlap ties resolve to deny, then global world, then the flag's fallback.
     */
    boolean test(World world, int x, int y, int z, RegionFlag flag) {
        // A flag defined nowhere returns its fallback without any lookup. Flags set on a region
        // count only after rebuild.
        if (!used.contains(flag)) {
            return flag.fallback();
        }
        WorldIndex wi = index.get(world.getName());
        if (wi != null) {
            Decision decision = new Decision();
            scan(wi.chunks.get(chunkKey(x >> 4, z >> 4)), x, y, z, flag, decision);
            scan(wi.large, x, y, z, flag, decision);
            // Any defining region overrides the global world, whatever the global says.
            if (decision.result != null) {
                return decision.result;
            }
        }
        Region global = globals.get(world.getName());
        if (global != null) {
            Boolean state = global.state(flag);
            if (state != null) {
                return state;
            }
        }
        return flag.fallback();
    }

    boolean test(Location location, RegionFlag flag) {
        if (location == null || location.getWorld() == null) {
            return flag.fallback();
        }
        return test(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), flag);
    }

    /** Scratch pad for {@link #scan} and {@link #resolve}. */
    private static final class Decision {
        int priority = Integer.MIN_VALUE;
        Boolean result;
    }

    /** Fold one candidate list into {@code decision}: higher priority wins, ties → deny. */
    private static void scan(List<Region> list, int x, int y, int z, RegionFlag flag, Decision decision) {
        if (list == null) {
            return;
        }
        for (Region region : list) {
            if (!region.contains(x, y, z)) {
                continue;
            }
            Boolean state = region.state(flag);
            if (state == null) {
                continue;
            }
            // Priority 10 allow beats priority 5 deny. Priorities 5 allow and 5 deny give deny in
            // either order, because a later equal-priority allow never flips the result back.
            if (decision.result == null || region.priority() > decision.priority) {
                decision.priority = region.priority();
                decision.result = state;
            } else if (region.priority() == decision.priority && !state) {
                decision.result = false;
            }
        }
    }

    /** Same resolution for an explicit set of regions (used for enter/exit delta checks). */
    static Boolean resolve(Collection<Region> candidates, RegionFlag flag) {
        Decision decision = new Decision();
        for (Region region : candidates) {
            Boolean state = region.state(flag);
            if (state == null) {
                continue;
            }
            if (decision.result == null || region.priority() > decision.priority) {
                decision.priority = region.priority();
                decision.result = state;
            } else if (region.priority() == decision.priority && !state) {
                decision.result = false;
            }
        }
        return decision.result;
    }

    /** Highest-priority region defining a text flag (greeting/farewell) among candidates. */
    static Region withText(Collection<Region> candidates, RegionFlag flag) {
        Region best = null;
        for (Region region : candidates) {
            // A strict comparison: among equal priorities the first region in iteration order is
            // kept.
            if (region.flag(flag) != null && (best == null || region.priority() > best.priority())) {
                best = region;
            }
        }
        return best;
    }
}
