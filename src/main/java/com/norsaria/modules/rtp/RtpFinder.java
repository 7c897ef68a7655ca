/*
 * Searches for a random standing spot in a world, one attempt at a time. search picks a point
 * spread evenly over a ring around the world's centre and inside the world border, loads its chunk
 * asynchronously, then checks ground, headroom, height range, biome and distance to other players
 * back on the main thread. A failed attempt schedules the next one for a later tick until
 * maxAttempts is reached. The unsafe block set and the distance settings are filled by reload and
 * read by every check, so reload must run before the first search.
 */
package com.norsaria.modules.rtp;

import com.norsaria.NorsaRia;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Finds safe random teleport locations without blocking the server thread. */
final class RtpFinder {

    /**
     * Blocks never accepted as ground or as the space for feet and head; reload always starts from
     * this set and can only add to it.
     */
    private static final Set<Material> DEFAULT_UNSAFE = EnumSet.of(
            Material.WATER, Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.POWDER_SNOW,
            Material.CACTUS, Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
            Material.SWEET_BERRY_BUSH, Material.WITHER_ROSE, Material.POINTED_DRIPSTONE,
            Material.COBWEB, Material.BUBBLE_COLUMN);

    private final NorsaRia plugin;
    private final Set<Material> unsafe = EnumSet.noneOf(Material.class);
    private int playerDistance;
    private int borderMargin;
    private int netherRoof;

    RtpFinder(NorsaRia plugin) {
        this.plugin = plugin;
    }

    void reload(ConfigurationSection config) {
        unsafe.clear();
        unsafe.addAll(DEFAULT_UNSAFE);
        // Names are resolved with matchMaterial, and unknown names are skipped silently.
        for (String name : config.getStringList("unsafe-blocks")) {
            Material material = Material.matchMaterial(name);
            if (material != null) unsafe.add(material);
        }
        this.playerDistance = Math.max(0, config.getInt("min-distance-from-players", 0));
        this.borderMargin = Math.max(0, config.getInt("world-border-margin", 16));
        // This value is not clamped; it only caps the top of the Nether scan.
        this.netherRoof = config.getInt("nether-roof-y", 120);
    }

    /** Resolve the configured center for a world (the End always uses world origin). */
    double[] center(RtpWorld settings, World world) {
        if (world.getEnvironment() == World.Environment.THE_END) return new double[] {0, 0};
        if (settings.center() != null) return settings.center();
        Location spawn = world.getSpawnLocation();
        return new double[] {spawn.getX(), spawn.getZ()};
    }

    /** Start a search; {@code onFound} and {@code onFail} run on the main thread. */
    void search(RtpSearch search, World world, Consumer<Location> onFound, Runnable onFail) {
        // Checked first, so a cancelled search stops without counting an attempt or calling either
        // callback.
        if (search.cancelled) return;
        if (search.attempts >= search.settings.maxAttempts()) {
            onFail.run();
            return;
        }
        search.attempts++;

        // pick returns null when the point falls outside the usable border or too close to the
        // End's centre; that attempt is spent without loading a chunk.
        int[] xz = pick(search.settings, world);
        if (xz == null) {
            next(search, world, onFound, onFail);
            return;
        }

        // Shifting right by four turns block coordinates into chunk coordinates and floors
        // negatives, e.g. x -1 gives chunk -1. The true argument lets the chunk be generated if
        // needed, and the callback may run off the main thread, so main hops back before any block
        // is read.
        world.getChunkAtAsync(xz[0] >> 4, xz[1] >> 4, true).whenComplete((chunk, error) -> main(() -> {
            // The search can be cancelled while the chunk loads, so this is checked again.
            if (search.cancelled) return;
            if (error != null || chunk == null) {
                if (error != null) plugin.getLogger().log(Level.FINE, "RTP chunk load failed", error);
                next(search, world, onFound, onFail);
                return;
            }
            Location found = validate(search, world, xz[0], xz[1]);
            if (found != null) onFound.accept(found); else next(search, world, onFound, onFail);
        }));
    }

    private void next(RtpSearch search, World world, Consumer<Location> onFound, Runnable onFail) {
        // Each retry runs on a later tick instead of recursing directly, which keeps the stack
        // flat and spreads the attempts over ticks.
        Bukkit.getScheduler().runTask(plugin, () -> search(search, world, onFound, onFail));
    }

    private void main(Runnable runnable) {
        // Runs the task inline when already on the main thread, and schedules it otherwise.
        if (Bukkit.isPrimaryThread()) runnable.run();
        else Bukkit.getScheduler().runTask(plugin, runnable);
    }

    private int[] pick(RtpWorld settings, World world) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double[] center = center(settings, world);
        double min = settings.minRadius();
        if (world.getEnvironment() == World.Environment.THE_END) {
            min = Math.max(min, settings.endOuterRadius());
        }
        // max is kept at least 16 blocks beyond min so the ring never collapses to zero width.
        double max = Math.max(min + 16, settings.maxRadius());

        // Uniform distribution over the annulus area, not the radius.
        double r = Math.sqrt(random.nextDouble() * (max * max - min * min) + min * min);
        // For the radius above, with min 100 and max 1000, a draw of 0.5 gives r = sqrt(0.5 ×
        // 990000 + 10000) ≈ 711, not 550, because half of the ring's area lies outside that
        // radius.
        double angle = random.nextDouble() * Math.PI * 2.0;
        double x = center[0] + Math.cos(angle) * r;
        double z = center[1] + Math.sin(angle) * r;

        WorldBorder border = world.getWorldBorder();
        // Half-width of the border square minus the margin; if the margin takes up the whole
        // border, no point can be used.
        double half = border.getSize() / 2.0 - borderMargin;
        Location borderCenter = border.getCenter();
        if (half <= 0) return null;

        boolean inside = Math.abs(x - borderCenter.getX()) <= half && Math.abs(z - borderCenter.getZ()) <= half;
        if (!inside) {
            // Points outside the border are either rejected or, with clampToBorder, pushed onto
            // the nearest edge of the inner square.
            if (!settings.clampToBorder()) return null;
            x = Math.max(borderCenter.getX() - half, Math.min(borderCenter.getX() + half, x));
            z = Math.max(borderCenter.getZ() - half, Math.min(borderCenter.getZ() + half, z));
        }
        // Clamping can pull an End point back inward, so the outer-radius check is repeated
        // against the origin.
        if (world.getEnvironment() == World.Environment.THE_END && Math.sqrt(x * x + z * z) < settings.endOuterRadius()) {
            return null;
        }
        // Uses floor rather than a plain cast so negative coordinates land on the right block,
        // e.g. -3.2 becomes -4.
        return new int[] {(int) Math.floor(x), (int) Math.floor(z)};
    }

    private Location validate(RtpSearch search, World world, int x, int z) {
        RtpWorld settings = search.settings;
        // The Nether is scanned downward from below its roof; every other environment takes the
        // highest motion-blocking block while ignoring leaves.
        Block ground = switch (world.getEnvironment()) {
            case NETHER -> netherGround(world, x, z, settings);
            default -> world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        };
        if (ground == null || !safeGround(ground)) return null;

        // feetY is the block above the ground, and the range test compares feetY, not the ground,
        // with minY and maxY.
        int feetY = ground.getY() + 1;
        if (feetY < settings.minY() || feetY > settings.maxY()) return null;
        Block feet = ground.getRelative(0, 1, 0);
        Block head = ground.getRelative(0, 2, 0);
        if (!clear(feet) || !clear(head)) return null;

        if (!settings.biomeBlacklist().isEmpty()) {
            // The biome's key path is lowercased and compared with the blacklist entries, which
            // must be written the same way to match.
            String biome = ((Keyed) world.getBiome(x, feetY, z)).getKey().getKey().toLowerCase(Locale.ROOT);
            if (settings.biomeBlacklist().contains(biome)) return null;
        }

        // Centred on the block so the player stands in the middle of it.
        Location location = new Location(world, x + 0.5, feetY, z + 0.5);
        if (playerDistance > 0) {
            // Distances are compared squared to avoid square roots, and the searching player is
            // skipped so their own position never rejects a result.
            double limit = (double) playerDistance * playerDistance;
            for (Player other : world.getPlayers()) {
                if (other.getUniqueId().equals(search.player)) continue;
                if (other.getLocation().distanceSquared(location) < limit) return null;
            }
        }
        return location;
    }

    private Block netherGround(World world, int x, int z, RtpWorld settings) {
        // The scan starts at the lowest of maxY, nether-roof-y and three below world height, so
        // the head block stays inside the world; e.g. maxY 256, roof 120 and height 256 give 120.
        int top = Math.min(Math.min(settings.maxY(), netherRoof), world.getMaxHeight() - 3);
        // Starting one above the world minimum keeps the ground block at or above that minimum.
        int bottom = Math.max(settings.minY(), world.getMinHeight() + 1);
        for (int y = top; y >= bottom; y--) {
            Block feet = world.getBlockAt(x, y, z);
            if (!clear(feet)) continue;
            Block ground = feet.getRelative(0, -1, 0);
            // The first match from the top wins, so the highest safe pocket below the cap is used.
            if (safeGround(ground) && clear(feet.getRelative(0, 1, 0))) return ground;
        }
        return null;
    }

    private boolean safeGround(Block block) {
        Material material = block.getType();
        // Ground must be solid, not liquid and not in the unsafe set; waterlogged blocks are
        // rejected as well.
        if (!material.isSolid() || block.isLiquid() || unsafe.contains(material)) return false;
        return !(block.getBlockData() instanceof Waterlogged data && data.isWaterlogged());
    }

    private boolean clear(Block block) {
        Material material = block.getType();
        // Air always counts as clear; anything else must be passable, dry and not unsafe, so tall
        // grass passes but a solid wall does not.
        if (material.isAir()) return true;
        if (block.isLiquid() || unsafe.contains(material) || !block.isPassable()) return false;
        return !(block.getBlockData() instanceof Waterlogged data && data.isWaterlogged());
    }
}
