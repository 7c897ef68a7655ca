package com.norsaria.modules.jumppads;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A placed jump pad. A null yaw launches along the player's look; a set yaw launches that way.
 */
record JumpPad(String world, int x, int y, int z, double power, double height, Float yaw) {

    /** The map key of a pad at this block. */
    static String key(Block block) {
        return key(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    private static String key(String world, int x, int y, int z) {
        return world + ";" + x + ";" + y + ";" + z;
    }

    String key() {
        return key(world, x, y, z);
    }

    /** Whether the launch direction is fixed. */
    boolean fixed() {
        return yaw != null;
    }

    /** A new location on top of the pad's centre, or null while its world is not loaded. */
    Location top() {
        World w = Bukkit.getWorld(world);
        return w == null ? null : new Location(w, x + 0.5, y + 1, z + 0.5);
    }
}
