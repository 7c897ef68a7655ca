package com.norsaria.modules.duels;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/**
 * An immutable block box in one world (arena region, goal or gate). Bounds are inclusive block
 * coordinates with min &lt;= max; the world is kept by name.
 */
record Cuboid(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** The box spanning two corners, or null when a corner is unset or they lie in different worlds. */
    static Cuboid of(Location a, Location b) {
        if (a == null || b == null || a.getWorld() == null || a.getWorld() != b.getWorld()) {
            return null;
        }
        return new Cuboid(a.getWorld().getName(),
                Math.min(a.getBlockX(), b.getBlockX()), Math.min(a.getBlockY(), b.getBlockY()),
                Math.min(a.getBlockZ(), b.getBlockZ()), Math.max(a.getBlockX(), b.getBlockX()),
                Math.max(a.getBlockY(), b.getBlockY()), Math.max(a.getBlockZ(), b.getBlockZ()));
    }

    private boolean contains(World at, int x, int y, int z) {
        return at != null && at.getName().equals(world)
                && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    boolean contains(Block block) {
        return block != null && contains(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }

    boolean contains(Location location) {
        return location != null
                && contains(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Whether a player standing at the location is in the box: feet block or the block under them. */
    boolean touches(Location location) {
        return contains(location) || location != null && contains(location.clone().subtract(0, 0.1, 0));
    }

    /** The box grown by {@code by} blocks on all six sides. */
    Cuboid expand(int by) {
        return new Cuboid(world, minX - by, minY - by, minZ - by, maxX + by, maxY + by, maxZ + by);
    }

    long volume() {
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /** The loaded world, or null. */
    World bukkitWorld() {
        return Bukkit.getWorld(world);
    }

    /** The box in entity coordinates (the far block faces included). */
    BoundingBox box() {
        return new BoundingBox(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    /** Size text, e.g. {@code 21x10x21}. */
    String size() {
        return (maxX - minX + 1) + "x" + (maxY - minY + 1) + "x" + (maxZ - minZ + 1);
    }
}
