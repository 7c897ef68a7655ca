package com.norsaria.modules.homes;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * One saved home. The position and icon can change in place ({@link #move}, {@link #icon});
 * {@link HomeStorage} persists it.
 */
final class Home {

    private final UUID owner;
    private final String name;
    private String world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    /** Null means the default icon for the home's world. */
    private ItemStack icon;
    /** Epoch milliseconds. */
    private final long created;

    Home(UUID owner, String name, String world, double x, double y, double z, float yaw, float pitch,
            ItemStack icon, long created) {
        this.owner = owner;
        this.name = name;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.icon = icon;
        this.created = created;
    }

    /** A new home at the location, created now, with the default icon. */
    static Home at(UUID owner, String name, Location location) {
        Home home = new Home(owner, name, null, 0, 0, 0, 0, 0, null, System.currentTimeMillis());
        home.move(location);
        return home;
    }

    UUID owner() {
        return owner;
    }

    String name() {
        return name;
    }

    /** The case-insensitive lookup key of the name. */
    String key() {
        return HomeStorage.key(name);
    }

    String world() {
        return world;
    }

    double x() {
        return x;
    }

    double y() {
        return y;
    }

    double z() {
        return z;
    }

    float yaw() {
        return yaw;
    }

    float pitch() {
        return pitch;
    }

    ItemStack icon() {
        return icon;
    }

    void icon(ItemStack icon) {
        this.icon = icon;
    }

    long created() {
        return created;
    }

    /** Moves the home to the location, facing included. */
    void move(Location location) {
        this.world = location.getWorld().getName();
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
    }

    /** The home's location, or null while its world is not loaded. */
    Location location() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
