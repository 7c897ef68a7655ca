package com.norsaria.modules.crates;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/** A block position (world name and coordinates), usable as a map key. */
record BlockKey(String world, int x, int y, int z) {

    static BlockKey of(Block block) {
        return new BlockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    static BlockKey of(Location location) {
        return new BlockKey(location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** "world;x;y;z", the form {@link #parse} reads back. */
    String serialize() {
        return world + ";" + x + ";" + y + ";" + z;
    }

    /**
     * Reads {@link #serialize()}'s form; null when it is malformed. The coordinates are the last
     * three fields, so a world name holding ';' still round-trips.
     */
    static BlockKey parse(String raw) {
        if (raw == null) return null;
        int c = raw.lastIndexOf(';');
        int b = c < 0 ? -1 : raw.lastIndexOf(';', c - 1);
        int a = b < 0 ? -1 : raw.lastIndexOf(';', b - 1);
        if (a <= 0) return null;
        try {
            return new BlockKey(raw.substring(0, a), Integer.parseInt(raw.substring(a + 1, b).trim()),
                    Integer.parseInt(raw.substring(b + 1, c).trim()), Integer.parseInt(raw.substring(c + 1).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The loaded world, or null. */
    World bukkitWorld() {
        return Bukkit.getWorld(world);
    }

    /** A new location at the centre of the block (null world when it is not loaded). */
    Location center() {
        return new Location(bukkitWorld(), x + 0.5, y + 0.5, z + 0.5);
    }

    /** The block, or null when the world is not loaded. */
    Block block() {
        World w = bukkitWorld();
        return w == null ? null : w.getBlockAt(x, y, z);
    }

    /** Whether the world is loaded and so is the chunk holding the block. */
    boolean isLoaded() {
        World w = bukkitWorld();
        return w != null && w.isChunkLoaded(x >> 4, z >> 4);
    }

    boolean inChunk(Chunk chunk) {
        return chunk.getWorld().getName().equals(world) && chunk.getX() == x >> 4 && chunk.getZ() == z >> 4;
    }
}
