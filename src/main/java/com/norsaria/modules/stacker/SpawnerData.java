package com.norsaria.modules.stacker;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;

/** One tracked spawner: where it is, what it spawns and how many are stacked in it. */
final class SpawnerData {

    /** A block position by world name, usable as a map key while the world is unloaded. */
    record Pos(String world, int x, int y, int z) {

        static Pos of(Block block) {
            return new Pos(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        }

        ChunkPos chunk() {
            return new ChunkPos(world, x >> 4, z >> 4);
        }

        /** The loaded world, or null. */
        World bukkitWorld() {
            return Bukkit.getWorld(world);
        }

        /** Whether the world is loaded and so is the chunk holding the block. */
        boolean isLoaded() {
            World w = bukkitWorld();
            return w != null && w.isChunkLoaded(x >> 4, z >> 4);
        }

        /** The block, or null when the world is not loaded. */
        Block block() {
            World w = bukkitWorld();
            return w == null ? null : w.getBlockAt(x, y, z);
        }
    }

    /** A chunk position by world name. */
    record ChunkPos(String world, int x, int z) {

        static ChunkPos of(Chunk chunk) {
            return new ChunkPos(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        }
    }

    private final Pos pos;
    private volatile EntityType type;
    private volatile int amount;

    SpawnerData(Pos pos, EntityType type, int amount) {
        this.pos = pos;
        this.type = type;
        this.amount = amount;
    }

    Pos pos() {
        return pos;
    }

    EntityType type() {
        return type;
    }

    void type(EntityType type) {
        this.type = type;
    }

    int amount() {
        return amount;
    }

    void amount(int amount) {
        this.amount = amount;
    }
}
