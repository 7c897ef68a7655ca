/*
 * Defines every flag a region or per-world global can carry. Each constant has a config key, a
 * text marker, a fallback state for when nothing defines it, a bypassable switch and a default
 * icon. The state constructor covers the allow/deny flags, and the two-argument constructor covers
 * the text and sound flags, whose values are strings. A static index built after all constants
 * exist turns user-typed keys back into constants and keeps the keys in declaration order.
 */
package com.norsaria.modules.regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/** Every flag a region or global world can define. */
public enum RegionFlag {

    // --- blocks & world -------------------------------------------------------------------
    BLOCK_BREAK("block-break", true, true, Material.DIAMOND_PICKAXE),
    BLOCK_PLACE("block-place", true, true, Material.BRICKS),
    INTERACT("interact", true, true, Material.OAK_DOOR),
    USE_CONTAINERS("use-containers", true, true, Material.CHEST),

    // --- entities & items ------------------------------------------------------------------
    ITEM_DROP("item-drop", true, true, Material.DROPPER),
    ITEM_PICKUP("item-pickup", true, true, Material.HOPPER),
    PVP("pvp", true, false, Material.DIAMOND_SWORD),
    DAMAGE_ANIMALS("damage-animals", true, true, Material.LEAD),
    MOB_DAMAGE("mob-damage", true, false, Material.ZOMBIE_HEAD),
    FALL_DAMAGE("fall-damage", true, false, Material.FEATHER),
    HUNGER("hunger", true, false, Material.COOKED_BEEF),
    INVINCIBLE("invincible", false, false, Material.TOTEM_OF_UNDYING),
    MOB_SPAWN("mob-spawn", true, false, Material.SPAWNER),
    MOB_GRIEF("mob-grief", true, false, Material.GRASS_BLOCK),

    // --- environment -----------------------------------------------------------------------
    EXPLOSIONS("explosions", true, false, Material.TNT),
    FIRE_SPREAD("fire-spread", true, false, Material.FLINT_AND_STEEL),
    LAVA_FLOW("lava-flow", true, false, Material.LAVA_BUCKET),
    WATER_FLOW("water-flow", true, false, Material.WATER_BUCKET),
    CROP_TRAMPLE("crop-trample", true, true, Material.WHEAT),

    // --- movement --------------------------------------------------------------------------
    ENTRY("entry", true, true, Material.OAK_FENCE_GATE),
    EXIT("exit", true, true, Material.IRON_DOOR),
    ENDERPEARL("enderpearl", true, true, Material.ENDER_PEARL),
    CHORUS_FRUIT("chorus-fruit", true, true, Material.CHORUS_FRUIT),

    // --- vehicles --------------------------------------------------------------------------
    VEHICLE_PLACE("vehicle-place", true, true, Material.OAK_BOAT),
    VEHICLE_DESTROY("vehicle-destroy", true, true, Material.MINECART),

    // --- environment, part two -------------------------------------------------------------
    LEAF_DECAY("leaf-decay", true, false, Material.OAK_LEAVES),
    ICE_MELT("ice-melt", true, false, Material.ICE),
    ICE_FORM("ice-form", true, false, Material.PACKED_ICE),
    SNOW_MELT("snow-melt", true, false, Material.SNOW_BLOCK),
    SNOW_FORM("snow-form", true, false, Material.SNOWBALL),

    // --- state -----------------------------------------------------------------------------
    KEEP_INVENTORY("keep-inventory", false, false, Material.ENDER_CHEST),
    SLEEP("sleep", true, true, Material.RED_BED),

    // --- text and sound (state-less) -------------------------------------------------------
    GREETING("greeting", Material.OAK_SIGN),
    FAREWELL("farewell", Material.DARK_OAK_SIGN),
    GREETING_SOUND("greeting-sound", Material.NOTE_BLOCK),
    FAREWELL_SOUND("farewell-sound", Material.JUKEBOX);

    /**
     * Filled in by the static block below and keyed by the lower-case dashed key; byKey reads this
     * map.
     */
    private static final Map<String, RegionFlag> BY_KEY = new HashMap<>();
    private static final List<String> KEYS = new ArrayList<>();

    static {
        // values() runs in declaration order, so KEYS follows the order of the constants in the
        // source; moving a constant changes what keys() lists.
        for (RegionFlag flag : values()) {
            BY_KEY.put(flag.key, flag);
            KEYS.add(flag.key);
        }
    }

    private final String key;
    /**
     * True only for the four text and sound constants. Storage uses it to decide whether to
     * rewrite a value to allow or deny.
     */
    private final boolean text;
    /**
     * The state assumed when neither a region nor the global defines the flag. For example, PVP
     * falls back to true (allowed), while INVINCIBLE and KEEP_INVENTORY fall back to false.
     */
    private final boolean fallback;
    private final boolean bypassable;
    private final Material icon;

    /**
     * Constructor for state flags; text is always false here.
     */
    RegionFlag(String key, boolean fallback, boolean bypassable, Material icon) {
        this.key = key;
        this.text = false;
        this.fallback = fallback;
        this.bypassable = bypassable;
        this.icon = icon;
    }

    /**
     * Constructor for text and sound flags; it fixes fallback to true and bypassable to false, and
     * does not use the fallback as a message.
     */
    RegionFlag(String key, Material icon) {
        this.key = key;
        this.text = true;
        this.fallback = true;
        this.bypassable = false;
        this.icon = icon;
    }

    public String key() {
        return key;
    }

    public boolean isText() {
        return text;
    }

    /** Value used when no region or global world defines the flag. */
    public boolean fallback() {
        return fallback;
    }

    public boolean bypassable() {
        return bypassable;
    }

    public Material defaultIcon() {
        return icon;
    }

    /** @return the flag for a key/name, or {@code null} */
    public static RegionFlag byKey(String key) {
        if (key == null) {
            return null;
        }
        // Lower-casing and swapping underscores for dashes makes "BLOCK_BREAK", "block_break" and
        // "Block-Break" all resolve to BLOCK_BREAK. Unknown keys return null.
        return BY_KEY.get(key.toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    /** @return all keys, in definition order */
    public static List<String> keys() {
        // Returns the shared static list itself, not a copy, so callers must not modify it.
        return KEYS;
    }
}
