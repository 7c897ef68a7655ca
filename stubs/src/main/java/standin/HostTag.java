// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

/**
 * A block tag of the stand-in server: its members are the materials whose names fit a plain rule
 * (e.g. {@code minecraft:logs} holds every {@code *_LOG}, {@code *_WOOD}, {@code *_STEM} and {@code *_HYPHAE}).
 */
public final class HostTag implements Tag<Material> {

    private static final Map<String, Predicate<String>> RULES = new LinkedHashMap<>();
    private static final Map<NamespacedKey, HostTag> TAGS = new LinkedHashMap<>();

    private static final Set<String> SHOVEL = Set.of("DIRT", "GRASS_BLOCK", "PODZOL", "MYCELIUM", "COARSE_DIRT",
            "ROOTED_DIRT", "FARMLAND", "DIRT_PATH", "SAND", "RED_SAND", "SUSPICIOUS_SAND", "GRAVEL", "SUSPICIOUS_GRAVEL",
            "CLAY", "SNOW", "SNOW_BLOCK", "POWDER_SNOW", "SOUL_SAND", "SOUL_SOIL", "MUD", "MUDDY_MANGROVE_ROOTS");
    private static final Set<String> HOE = Set.of("HAY_BLOCK", "NETHER_WART_BLOCK", "WARPED_WART_BLOCK", "SHROOMLIGHT",
            "SPONGE", "WET_SPONGE", "TARGET", "DRIED_KELP_BLOCK", "MOSS_BLOCK", "MOSS_CARPET", "SCULK", "SCULK_VEIN",
            "SCULK_CATALYST", "SCULK_SENSOR", "SCULK_SHRIEKER");
    private static final Set<String> AXE = Set.of("CHEST", "TRAPPED_CHEST", "BARREL", "CRAFTING_TABLE", "BOOKSHELF",
            "CHISELED_BOOKSHELF", "LECTERN", "LADDER", "JUKEBOX", "NOTE_BLOCK", "COMPOSTER", "LOOM", "CARTOGRAPHY_TABLE",
            "FLETCHING_TABLE", "SMITHING_TABLE", "BEEHIVE", "BEE_NEST", "CAMPFIRE", "SOUL_CAMPFIRE", "PUMPKIN",
            "CARVED_PUMPKIN", "JACK_O_LANTERN", "MELON", "COCOA", "MANGROVE_ROOTS");
    private static final String[] WOODS = {"OAK_", "SPRUCE_", "BIRCH_", "JUNGLE_", "ACACIA_", "DARK_OAK_", "MANGROVE_",
        "CHERRY_", "PALE_OAK_", "CRIMSON_", "WARPED_", "BAMBOO_"};
    private static final String[] STONY = {"STONE", "ORE", "DEEPSLATE", "COBBLE", "BRICK", "OBSIDIAN", "TERRACOTTA",
        "ANDESITE", "DIORITE", "GRANITE", "BASALT", "NETHERRACK", "PRISMARINE", "QUARTZ", "AMETHYST", "CALCITE", "TUFF",
        "COPPER", "IRON", "GOLD_BLOCK", "DIAMOND_BLOCK", "EMERALD_BLOCK", "LAPIS_BLOCK", "COAL_BLOCK", "NETHERITE_BLOCK",
        "REDSTONE_BLOCK", "RAW_", "FURNACE", "ANVIL", "HOPPER", "CAULDRON", "SPAWNER", "BELL", "LANTERN", "ICE",
        "MAGMA_BLOCK", "OBSERVER", "DISPENSER", "DROPPER", "PISTON", "ENCHANTING_TABLE", "ENDER_CHEST",
        "BREWING_STAND", "CONCRETE"};

    static {
        // Members come from these name rules over Material, not from the game's tag data, so a tag
        // here can hold or miss blocks that a server's tag of the same key does not.
        RULES.put("beds", n -> n.endsWith("_BED"));
        RULES.put("leaves", n -> n.endsWith("_LEAVES"));
        RULES.put("logs", HostTag::log);
        RULES.put("pressure_plates", n -> n.endsWith("_PRESSURE_PLATE"));
        RULES.put("mineable/pickaxe", HostTag::pickaxe);
        RULES.put("mineable/shovel", n -> SHOVEL.contains(n) || n.endsWith("_CONCRETE_POWDER"));
        RULES.put("mineable/axe", HostTag::axe);
        RULES.put("mineable/hoe", n -> HOE.contains(n) || n.endsWith("_LEAVES"));
    }

    private final NamespacedKey key;
    private final Predicate<String> rule;
    private Set<Material> values;

    private HostTag(NamespacedKey key, Predicate<String> rule) {
        this.key = key;
        this.rule = rule;
    }

    /** The block tag {@code minecraft:<name>}. */
    public static synchronized HostTag blocks(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        return TAGS.computeIfAbsent(key, k -> new HostTag(k, RULES.get(name)));
    }

    /** A known block tag, or null. */
    public static Tag<Material> find(String registry, NamespacedKey key) {
        // Only block tags in the minecraft namespace with one of the eight names above are found;
        // a server's Bukkit.getTag also answers item, fluid, entity-type and other registries and
        // every data pack tag.
        if (!REGISTRY_BLOCKS.equals(registry) || !NamespacedKey.MINECRAFT.equals(key.getNamespace())
                || !RULES.containsKey(key.getKey())) return null;
        return blocks(key.getKey());
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public boolean isTagged(Material item) {
        return item != null && rule.test(item.name());
    }

    @Override
    public synchronized Set<Material> getValues() {
        if (values == null) {
            Set<Material> set = EnumSet.noneOf(Material.class);
            for (Material m : Material.values()) if (isTagged(m)) set.add(m);
            values = Collections.unmodifiableSet(set);
        }
        return values;
    }

    private static boolean tool(String n) {
        return n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")
                || n.endsWith("_SWORD") || n.endsWith("_NUGGET") || n.endsWith("_INGOT");
    }

    private static boolean log(String n) {
        return n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_HYPHAE")
                || n.endsWith("_STEM") && !n.contains("MELON") && !n.contains("PUMPKIN");
    }

    private static boolean pickaxe(String n) {
        if (tool(n) || n.startsWith("REDSTONE_") && !n.equals("REDSTONE_BLOCK") || n.equals("GLOWSTONE")
                || n.endsWith("_POWDER")) return false;
        for (String part : STONY) if (n.contains(part)) return true;
        return false;
    }

    private static boolean axe(String n) {
        if (tool(n)) return false;
        if (log(n) || AXE.contains(n) || n.endsWith("_PLANKS") || n.endsWith("_SIGN") || n.endsWith("_BANNER")) return true;
        if (n.endsWith("_LEAVES") || n.endsWith("_SAPLING") || n.endsWith("_PROPAGULE")) return false;
        for (String wood : WOODS) if (n.startsWith(wood) || n.startsWith("STRIPPED_" + wood)) return true;
        return false;
    }
}
