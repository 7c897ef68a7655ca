package com.norsaria.modules.regions;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * A named cuboid region, or a world's global region ({@code __global__}), with a priority and
 * its flags.
 *
 * <p>Bounds are inclusive and always normalised (min &lt;= max). Equality is identity: regions
 * are changed while they sit in sets and maps.
 */
public final class Region {

    /** Name every global region carries. */
    private static final String GLOBAL = "__global__";

    private final String name;
    private final String world;
    private final boolean global;
    private int minX, minY, minZ, maxX, maxY, maxZ;
    private int priority;
    private final Map<RegionFlag, String> flags = new EnumMap<>(RegionFlag.class);

    /** A cuboid region; the corners may be given in any order. */
    public Region(String name, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.name = name;
        this.world = world;
        this.global = false;
        bounds(x1, y1, z1, x2, y2, z2);
    }

    /** The global region of a world: it covers the whole world. */
    public Region(String world) {
        this.name = GLOBAL;
        this.world = world;
        this.global = true;
        minX = minY = minZ = Integer.MIN_VALUE;
        maxX = maxY = maxZ = Integer.MAX_VALUE;
    }

    public String name() {
        return name;
    }

    /** Lower-cased name, the lookup key. */
    public String key() {
        return name.toLowerCase(Locale.ROOT);
    }

    public String worldName() {
        return world;
    }

    /** The loaded world, or null. */
    public World world() {
        return Bukkit.getWorld(world);
    }

    public boolean isGlobal() {
        return global;
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    /** Sets new bounds from two corners in any order. */
    public void bounds(int x1, int y1, int z1, int x2, int y2, int z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /** Whether the block lies inside (bounds inclusive); a global region holds every block. */
    public boolean contains(int x, int y, int z) {
        return global || x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Number of blocks inside. */
    public long volume() {
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /** Size as "X x Y x Z" blocks, e.g. {@code 21x10x21}. */
    public String dimensions() {
        return (maxX - minX + 1) + "x" + (maxY - minY + 1) + "x" + (maxZ - minZ + 1);
    }

    public int priority() {
        return priority;
    }

    public void priority(int priority) {
        this.priority = priority;
    }

    /** Live flag map: state flags hold "allow"/"deny", text flags their text. */
    public Map<RegionFlag, String> flags() {
        return flags;
    }

    /** The raw value of a flag, or null when unset. */
    public String flag(RegionFlag flag) {
        return flags.get(flag);
    }

    /** Sets a flag's raw value; null removes it. */
    public void flag(RegionFlag flag, String value) {
        if (value == null) {
            flags.remove(flag);
        } else {
            flags.put(flag, value);
        }
    }

    /** A state flag's value: null when unset, true for "allow", false otherwise. */
    public Boolean state(RegionFlag flag) {
        String value = flags.get(flag);
        return value == null ? null : value.equalsIgnoreCase("allow");
    }
}
