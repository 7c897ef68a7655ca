// Stand-in for Paper's org.bukkit.enchantments.Enchantment: only the members NorsaRia calls.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * An enchantment: its key, highest level, the items it fits (by the end of the item's name) and the
 * group of enchantments it excludes (two enchantments of one group conflict).
 */
public final class Enchantment implements Keyed {

    private static final List<Enchantment> ALL = new ArrayList<>();

    private static final String[] SWORD = {"_SWORD"};
    private static final String[] MELEE = {"_SWORD", "_AXE", "MACE"};
    private static final String[] DIGGER = {"_PICKAXE", "_AXE", "_SHOVEL", "_HOE"};
    private static final String[] ARMOUR = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS"};
    private static final String[] DURABLE = {"_SWORD", "_PICKAXE", "_AXE", "_SHOVEL", "_HOE", "_HELMET", "_CHESTPLATE",
        "_LEGGINGS", "_BOOTS", "BOW", "TRIDENT", "SHIELD", "ELYTRA", "FISHING_ROD", "SHEARS", "FLINT_AND_STEEL", "MACE",
        "BRUSH", "_ON_A_STICK"};
    private static final String[] WEARABLE = {"_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS", "ELYTRA", "_HEAD",
        "_SKULL", "CARVED_PUMPKIN"};

    public static final Enchantment PROTECTION = add("protection", 4, "protection", ARMOUR);
    public static final Enchantment FIRE_PROTECTION = add("fire_protection", 4, "protection", ARMOUR);
    public static final Enchantment BLAST_PROTECTION = add("blast_protection", 4, "protection", ARMOUR);
    public static final Enchantment PROJECTILE_PROTECTION = add("projectile_protection", 4, "protection", ARMOUR);
    public static final Enchantment FEATHER_FALLING = add("feather_falling", 4, null, "_BOOTS");
    public static final Enchantment THORNS = add("thorns", 3, null, ARMOUR);
    public static final Enchantment RESPIRATION = add("respiration", 3, null, "_HELMET");
    public static final Enchantment AQUA_AFFINITY = add("aqua_affinity", 1, null, "_HELMET");
    public static final Enchantment DEPTH_STRIDER = add("depth_strider", 3, "strider", "_BOOTS");
    public static final Enchantment FROST_WALKER = add("frost_walker", 2, "strider", "_BOOTS");
    public static final Enchantment SOUL_SPEED = add("soul_speed", 3, null, "_BOOTS");
    public static final Enchantment SWIFT_SNEAK = add("swift_sneak", 3, null, "_LEGGINGS");
    public static final Enchantment SHARPNESS = add("sharpness", 5, "damage", MELEE);
    public static final Enchantment SMITE = add("smite", 5, "damage", MELEE);
    public static final Enchantment BANE_OF_ARTHROPODS = add("bane_of_arthropods", 5, "damage", MELEE);
    public static final Enchantment KNOCKBACK = add("knockback", 2, null, SWORD);
    public static final Enchantment FIRE_ASPECT = add("fire_aspect", 2, null, SWORD);
    public static final Enchantment LOOTING = add("looting", 3, null, SWORD);
    public static final Enchantment SWEEPING_EDGE = add("sweeping_edge", 3, null, SWORD);
    public static final Enchantment EFFICIENCY = add("efficiency", 5, null, "_PICKAXE", "_AXE", "_SHOVEL", "_HOE", "SHEARS");
    public static final Enchantment SILK_TOUCH = add("silk_touch", 1, "drops", DIGGER);
    public static final Enchantment FORTUNE = add("fortune", 3, "drops", DIGGER);
    public static final Enchantment UNBREAKING = add("unbreaking", 3, null, DURABLE);
    public static final Enchantment MENDING = add("mending", 1, "infinity", DURABLE);
    public static final Enchantment POWER = add("power", 5, null, "BOW");
    public static final Enchantment PUNCH = add("punch", 2, null, "BOW");
    public static final Enchantment FLAME = add("flame", 1, null, "BOW");
    public static final Enchantment INFINITY = add("infinity", 1, "infinity", "BOW");
    public static final Enchantment MULTISHOT = add("multishot", 1, "crossbow", "CROSSBOW");
    public static final Enchantment PIERCING = add("piercing", 4, "crossbow", "CROSSBOW");
    public static final Enchantment QUICK_CHARGE = add("quick_charge", 3, null, "CROSSBOW");
    /**
     * LOYALTY, RIPTIDE and CHANNELING share one group here, so loyalty conflicts with channeling
     * in this stub. The game lets those two sit together on a trident, and only riptide excludes
     * them.
     */
    public static final Enchantment LOYALTY = add("loyalty", 3, "riptide", "TRIDENT");
    public static final Enchantment RIPTIDE = add("riptide", 3, "riptide", "TRIDENT");
    public static final Enchantment CHANNELING = add("channeling", 1, "riptide", "TRIDENT");
    public static final Enchantment IMPALING = add("impaling", 5, null, "TRIDENT");
    public static final Enchantment LUCK_OF_THE_SEA = add("luck_of_the_sea", 3, null, "FISHING_ROD");
    public static final Enchantment LURE = add("lure", 3, null, "FISHING_ROD");
    public static final Enchantment DENSITY = add("density", 5, "damage", "MACE");
    public static final Enchantment BREACH = add("breach", 4, "damage", "MACE");
    public static final Enchantment WIND_BURST = add("wind_burst", 3, null, "MACE");
    public static final Enchantment BINDING_CURSE = add("binding_curse", 1, null, WEARABLE);
    public static final Enchantment VANISHING_CURSE = add("vanishing_curse", 1, null, DURABLE);

    private final NamespacedKey key;
    private final int maxLevel;
    private final String group;
    private final String[] fits;

    private Enchantment(String key, int maxLevel, String group, String[] fits) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        this.group = group;
        this.fits = fits;
    }

    private static Enchantment add(String key, int maxLevel, String group, String... fits) {
        Enchantment enchantment = new Enchantment(key, maxLevel, group, fits);
        ALL.add(enchantment);
        return enchantment;
    }

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        // Only the enchantments listed above are known, so any other key gives null, whereas Paper
        // looks the key up in the server's enchantment registry.
        for (Enchantment enchantment : ALL) {
            if (enchantment.key.equals(key)) return enchantment;
        }
        return null;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** Whether this enchantment fits the item's kind. */
    public boolean canEnchantItem(ItemStack item) {
        // A kind fits when its material name ends with one of the listed endings, such as
        // NETHERITE_SWORD ending in _SWORD for SHARPNESS, whereas Paper checks the enchantment's
        // supported-items tag.
        String name = item.getType().name();
        for (String end : fits) {
            if (name.endsWith(end)) return true;
        }
        return false;
    }

    /** Whether the two may not sit on one item: the same enchantment, or two of one group. */
    public boolean conflictsWith(Enchantment other) {
        return other == this || group != null && Objects.equals(group, other.group);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key.getKey().toUpperCase(Locale.ROOT) + "]";
    }
}
