// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Leaves;

/**
 * The host's block data: a material and its properties as text, e.g. {@code minecraft:wheat[age=7]}.
 * Which property interfaces a material's data has (Ageable for crops, Bed, Bisected, Directional,
 * Waterlogged, Leaves, Chest) comes from plain rules on the material's name.
 */
public final class HostBlockData {

    private static final Map<String, Integer> MAX_AGE = Map.of("WHEAT", 7, "CARROTS", 7, "POTATOES", 7,
            "BEETROOTS", 3, "NETHER_WART", 3, "COCOA", 2, "SWEET_BERRY_BUSH", 3, "MELON_STEM", 7, "PUMPKIN_STEM", 7,
            "CACTUS", 15);
    private static final Set<String> FACING = Set.of("CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "FURNACE",
            "BLAST_FURNACE", "SMOKER", "DISPENSER", "DROPPER", "OBSERVER", "PISTON", "STICKY_PISTON", "BARREL",
            "LADDER", "CARVED_PUMPKIN", "JACK_O_LANTERN", "LECTERN", "ANVIL", "LOOM", "STONECUTTER", "BELL");
    private static final Set<String> WATER = Set.of("CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "LADDER", "LANTERN",
            "SOUL_LANTERN", "CHAIN", "IRON_BARS", "CAMPFIRE", "SOUL_CAMPFIRE", "SCAFFOLDING", "SEA_PICKLE", "CONDUIT");

    private final Material material;
    /** Every property with its value, sorted by name. */
    private final TreeMap<String, String> props = new TreeMap<>();
    /** The properties a parsed text named; null when made in code (then all count for {@link #matches}). */
    private final Set<String> given;

    private HostBlockData(Material material, Map<String, String> props, Set<String> given) {
        this.material = material;
        this.props.putAll(props);
        this.given = given;
    }

    /** New data of {@code material} with its default properties. */
    public static BlockData create(Material material) {
        return wrap(new HostBlockData(material, defaults(material), null));
    }

    /** Parses {@code [minecraft:]name[key=value,...]}; throws IllegalArgumentException when it cannot. */
    public static BlockData parse(String text) {
        if (text == null) throw new IllegalArgumentException("Block data must not be null");
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        if (name.startsWith("minecraft:")) name = name.substring(10);
        Material material = Material.getMaterial(name.toUpperCase(Locale.ROOT));
        if (material == null || !material.isBlock() || name.isEmpty()) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        Map<String, String> props = defaults(material);
        Set<String> given = new java.util.HashSet<>();
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + text);
            String inner = s.substring(open + 1, s.length() - 1).trim();
            for (String pair : inner.isEmpty() ? new String[0] : inner.split(",")) {
                String[] kv = pair.split("=", 2);
                String key = kv[0].trim();
                // Only properties this stub gives the material are accepted, so keys that a server
                // knows, such as a door's open or hinge or a stair's shape, throw here, where
                // Minecraft's own parser accepts them.
                if (kv.length != 2 || !props.containsKey(key)) throw new IllegalArgumentException("Could not parse data: " + text);
                // Values of properties that check never reads (waterlogged, persistent, distance)
                // are stored without checking, so waterlogged=maybe parses and later reads as
                // false, where a server rejects the text.
                props.put(key, kv[1].trim().toLowerCase(Locale.ROOT));
                given.add(key);
            }
        }
        HostBlockData data = new HostBlockData(material, props, given);
        data.check();
        return wrap(data);
    }

    /** The host data behind a block data object. */
    public static HostBlockData of(BlockData data) {
        return Stand.backing(data);
    }

    /** A new block data object with a copy of this one's properties. */
    public BlockData copy() {
        return wrap(new HostBlockData(material, props, null));
    }

    private static BlockData wrap(HostBlockData data) {
        return (BlockData) Stand.ofTypes(types(data.material), data);
    }

    /**
     * Only the property interfaces listed here are ever added, so data that a server backs with
     * more interfaces, such as water's Levelled or a log's Orientable, is plain BlockData in this
     * stub.
     */
    private static Class<?>[] types(Material m) {
        String n = m.name();
        List<Class<?>> types = new ArrayList<>();
        if (MAX_AGE.containsKey(n)) types.add(Ageable.class);
        if (n.endsWith("_BED")) types.add(Bed.class);
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) types.add(Chest.class);
        if (n.endsWith("_LEAVES")) types.add(Leaves.class);
        if (bisected(n)) types.add(Bisected.class);
        if (facing(n)) types.add(Directional.class);
        if (waterlogged(n)) types.add(Waterlogged.class);
        types.add(BlockData.class);
        return types.toArray(new Class<?>[0]);
    }

    private static boolean bisected(String n) {
        return n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR") || n.endsWith("_STAIRS") || n.equals("TALL_GRASS")
                || n.equals("LARGE_FERN") || n.equals("SUNFLOWER") || n.equals("LILAC") || n.equals("ROSE_BUSH")
                || n.equals("PEONY") || n.equals("TALL_SEAGRASS");
    }

    private static boolean facing(String n) {
        return FACING.contains(n) || n.endsWith("_BED") || n.endsWith("_STAIRS") || n.endsWith("_DOOR")
                || n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE_GATE") || n.endsWith("_GLAZED_TERRACOTTA")
                || n.endsWith("_WALL_SIGN");
    }

    private static boolean waterlogged(String n) {
        return WATER.contains(n) || n.endsWith("_SLAB") || n.endsWith("_STAIRS") || n.endsWith("_FENCE")
                || n.endsWith("_WALL") || n.endsWith("_TRAPDOOR") || n.endsWith("_LEAVES") || n.endsWith("_SIGN")
                || n.endsWith("_PANE");
    }

    private static Map<String, String> defaults(Material m) {
        String n = m.name();
        Map<String, String> p = new TreeMap<>();
        if (MAX_AGE.containsKey(n)) p.put("age", "0");
        if (n.endsWith("_BED")) p.put("part", "foot");
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) p.put("type", "single");
        if (n.endsWith("_LEAVES")) {
            p.put("persistent", "false");
            p.put("distance", "7");
        }
        if (bisected(n)) p.put("half", n.endsWith("_DOOR") ? "lower" : "bottom");
        if (facing(n)) p.put("facing", "north");
        if (waterlogged(n)) p.put("waterlogged", "false");
        return p;
    }

    /** Rejects values no property can hold (an age above the crop's maximum, a face that is no face...). */
    private void check() {
        try {
            if (props.containsKey("age")) setAge(Integer.parseInt(props.get("age")));
            if (props.containsKey("facing")) getFacing();
            if (props.containsKey("half")) getHalf();
            if (props.containsKey("part")) getPart();
            if (props.containsKey("type")) getType();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Could not parse data: " + getAsString(), e);
        }
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        StringBuilder s = new StringBuilder(material.getKey().toString());
        if (!props.isEmpty()) {
            StringBuilder inner = new StringBuilder();
            props.forEach((k, v) -> inner.append(inner.length() == 0 ? "" : ",").append(k).append('=').append(v));
            s.append('[').append(inner).append(']');
        }
        return s.toString();
    }

    public boolean matches(BlockData data) {
        if (data == null) return false;
        HostBlockData other = of(data);
        if (other.material != material) return false;
        for (String key : other.given == null ? other.props.keySet() : other.given) {
            if (!other.props.get(key).equals(props.get(key))) return false;
        }
        return true;
    }

    public BlockData clone() {
        return copy();
    }

    // Ageable
    public int getAge() {
        return Integer.parseInt(props.get("age"));
    }

    public void setAge(int age) {
        if (age < 0 || age > getMaximumAge()) throw new IllegalArgumentException("age " + age + " is not in 0.." + getMaximumAge());
        props.put("age", Integer.toString(age));
    }

    public int getMaximumAge() {
        return MAX_AGE.getOrDefault(material.name(), 0);
    }

    // Directional
    public BlockFace getFacing() {
        return BlockFace.valueOf(props.get("facing").toUpperCase(Locale.ROOT));
    }

    // Bisected (doors write upper/lower, other blocks top/bottom)
    public Bisected.Half getHalf() {
        String half = props.get("half");
        // Any half value other than upper or top reads as BOTTOM, so check lets a misspelt half
        // through, where a server's parser rejects it.
        return half.equals("upper") || half.equals("top") ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
    }

    // Bed
    public Bed.Part getPart() {
        return Bed.Part.valueOf(props.get("part").toUpperCase(Locale.ROOT));
    }

    // Waterlogged
    public boolean isWaterlogged() {
        return Boolean.parseBoolean(props.get("waterlogged"));
    }

    // Leaves
    public boolean isPersistent() {
        return Boolean.parseBoolean(props.get("persistent"));
    }

    // Chest
    public Chest.Type getType() {
        return Chest.Type.valueOf(props.get("type").toUpperCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object o) {
        Object other = Stand.backing(o);
        return other instanceof HostBlockData d && d.material == material && d.props.equals(props);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + props.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }
}
