package com.norsaria.compat;

import com.norsaria.NorsaRia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The one place the plugin names server API that may be missing. Each probe
 * runs once, reflectively, and calls go through the resulting
 * {@link MethodHandle}, which is {@code null} when the API is absent.
 */
public final class Compat {

    private static final MethodHandles.Lookup LOOKUP = MethodHandles.publicLookup();

    private static final MethodHandle EFFECTIVE_NAME =
            method(ItemStack.class, "effectiveName", Component.class);
    private static final MethodHandle HAS_CUSTOM_NAME =
            method(ItemMeta.class, "hasCustomName", boolean.class);
    private static final MethodHandle SET_ITEM_MODEL =
            method(ItemMeta.class, "setItemModel", void.class, NamespacedKey.class);
    private static final MethodHandle GET_LIST_ORDER =
            method(Player.class, "getPlayerListOrder", int.class);
    private static final MethodHandle SET_LIST_ORDER =
            method(Player.class, "setPlayerListOrder", void.class, int.class);

    private static final MethodHandle TOP_INVENTORY =
            method(InventoryView.class, "getTopInventory", Inventory.class);

    /**
     * Looked up by name so this class still loads where TransmuteRecipe does not exist.
     */
    private static final Class<?> TRANSMUTE =
            type("org.bukkit.inventory.TransmuteRecipe");
    private static final MethodHandle TRANSMUTE_INPUT =
            method(TRANSMUTE, "getInput", RecipeChoice.class);
    private static final MethodHandle TRANSMUTE_MATERIAL =
            method(TRANSMUTE, "getMaterial", RecipeChoice.class);

    /** {@code null} when the server has no such attribute; callers must null-check. */
    public static final Attribute MAX_HEALTH = attribute("max_health");
    /**
     * Like MAX_HEALTH, this is null when the server has no such attribute.
     */
    public static final Attribute SCALE = attribute("scale");

    // The bridge is loaded only when the Mannequin entity class exists
    private static final MannequinBridge MANNEQUINS = type("org.bukkit.entity.Mannequin") != null
            ? load("com.norsaria.modern.ModernMannequins", MannequinBridge.class) : null;

    private static final StationBridge STATIONS = modernStations();

    private Compat() {}

    /** {@code null} means: fall back to the stand-in body. */
    public static MannequinBridge mannequins() {
        return MANNEQUINS;
    }

    /** Never {@code null}; falls back to {@link LegacyStations}. */
    public static StationBridge stations() {
        return STATIONS;
    }

    public static boolean hasPlayerListOrder() {
        return SET_LIST_ORDER != null && GET_LIST_ORDER != null;
    }

    public static boolean hasItemModel() {
        return SET_ITEM_MODEL != null;
    }

    public static String describe() {
        return "Minecraft " + Bukkit.getMinecraftVersion() + " (" + Bukkit.getName()
                + ") | player-model NPCs: " + (MANNEQUINS != null ? "yes" : "no, stand-in bodies")
                + " | station titles: " + (STATIONS.titles() ? "yes" : "no")
                + " | tab list order: " + (hasPlayerListOrder() ? "yes" : "team names")
                + " | item models: " + (hasItemModel() ? "yes" : "no")
                + (MAX_HEALTH == null || SCALE == null
                ? " | WARNING: max_health/scale attribute not found" : "");
    }

    // Tries the plain key, then the "generic."-prefixed one; any lookup failure gives null
    public static Attribute attribute(String key) {
        try {
            // "max_health" is tried first, then "generic.max_health". A registry that throws
            // yields null rather than failing class initialisation.
            Attribute attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(key));
            return attribute != null ? attribute
                    : Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic." + key));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** {@code null} when the attribute itself is {@code null}. */
    public static AttributeInstance attribute(Attributable holder, Attribute attribute) {
        // holder is still required to be non-null.
        return attribute == null ? null : holder.getAttribute(attribute);
    }

    public static AttributeInstance maxHealth(Attributable holder) {
        return attribute(holder, MAX_HEALTH);
    }

    /**
     * The item's shown name: {@code ItemStack#effectiveName()} where available,
     * otherwise composed from the display name, item name or translation key.
     */
    public static Component itemName(ItemStack item) {
        if (EFFECTIVE_NAME != null) {
            try {
                // Any failure from the handle falls through to the manual composition below.
                return (Component) EFFECTIVE_NAME.invoke(item);
            } catch (Throwable ignored) {
                // fall back to composing the name from the meta
            }
        }
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName() && meta.displayName() != null) {
            // Custom display names render italic unless they already set italic themselves, as
            // renamed items do in the vanilla client.
            return meta.displayName().decorationIfAbsent(
                    TextDecoration.ITALIC, TextDecoration.State.TRUE);
        }
        if (meta != null && meta.hasItemName() && meta.itemName() != null) {
            return meta.itemName();
        }
        // Used when there is no meta or it holds no name, so the client translates the item's own
        // name.
        return Component.translatable(item.translationKey());
    }

    public static boolean hasCustomName(ItemMeta meta) {
        if (HAS_CUSTOM_NAME != null) {
            try {
                return (boolean) HAS_CUSTOM_NAME.invoke(meta);
            } catch (Throwable ignored) { /* fall back to the display name check */ }
        }
        return meta.hasDisplayName();
    }

    public static void setItemModel(ItemMeta meta, NamespacedKey model) {
        if (SET_ITEM_MODEL == null) return;
        try {
            SET_ITEM_MODEL.invoke(meta, model);
        } catch (Throwable ignored) { }
    }

    /**
     * Packs items into one buffer: a format byte (1), the item count, then
     * each item's byte length and bytes, with length 0 for an empty slot.
     */
    public static byte[] serializeItems(Collection<ItemStack> items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Format byte. deserializeItems rejects any other value.
            out.writeByte(1);
            out.writeInt(items.size());
            for (ItemStack item : items) {
                // Null and empty stacks both become length 0. They read back as ItemStack.empty(),
                // never null. For example, [item of n bytes, null] packs to 1 + 4 + (4 + n) + 4
                // bytes.
                if (item == null || item.isEmpty()) {
                    out.writeInt(0);
                    continue;
                }
                byte[] data = item.serializeAsBytes();
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static byte[] serializeItems(ItemStack[] items) {
        return serializeItems(Arrays.asList(items));
    }

    public static ItemStack[] deserializeItems(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // readByte is signed, so a stored 0xFF reads as -1 and is rejected.
            int version = in.readByte();
            if (version != 1) {
                throw new IllegalArgumentException("Unsupported item list format " + version);
            }
            // The count comes from the data itself. A truncated buffer ends in EOFException,
            // reported as "Corrupt item data".
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                int length = in.readInt();
                if (length == 0) {
                    items[i] = ItemStack.empty();
                } else {
                    byte[] item = new byte[length];
                    in.readFully(item);
                    items[i] = ItemStack.deserializeBytes(item);
                }
            }
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Corrupt item data", e);
        }
    }

    /** The top inventory of the player's open view. */
    public static Inventory topInventory(HumanEntity player) {
        try {
            // Any failure is rethrown as IllegalStateException instead of returning null.
            return (Inventory) TOP_INVENTORY.invoke(player.getOpenInventory());
        } catch (Throwable e) {
            throw new IllegalStateException("InventoryView#getTopInventory failed", e);
        }
    }

    /** Whether the recipe is a transmute recipe whose choices this server can read. */
    public static boolean isTransmute(Recipe recipe) {
        // TRANSMUTE is checked first because isInstance cannot be called on a missing class.
        return TRANSMUTE != null && TRANSMUTE.isInstance(recipe)
                && TRANSMUTE_INPUT != null && TRANSMUTE_MATERIAL != null;
    }

    /** A transmute recipe's input and material choices, or an empty list when it is not one. */
    public static List<RecipeChoice> transmuteChoices(Recipe recipe) {
        if (!isTransmute(recipe)) return List.of();
        try {
            return Arrays.asList(
                    (RecipeChoice) TRANSMUTE_INPUT.invoke(recipe),
                    (RecipeChoice) TRANSMUTE_MATERIAL.invoke(recipe));
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /** {@code 0} on servers that cannot sort the tab list. */
    public static int playerListOrder(Player player) {
        // Without the API, every player reports order 0.
        if (GET_LIST_ORDER == null) return 0;
        try {
            return (int) GET_LIST_ORDER.invoke(player);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static void playerListOrder(Player player, int order) {
        if (SET_LIST_ORDER == null) return;
        try {
            SET_LIST_ORDER.invoke(player, order);
        } catch (Throwable ignored) { }
    }

    /**
     * Tokens may carry a leading # and namespace separators, e.g. "#minecraft:logs".
     */
    private static final Pattern TOKEN = Pattern.compile("#?[A-Za-z0-9_:.-]+");
    private static volatile Set<String> bundledNames;

    /**
     * Whether the name, ignoring a leading {@code #} and {@code minecraft:}
     * and case, appears as a token in any .yml file bundled in the plugin jar.
     */
    public static boolean newerContent(String name) {
        if (name == null || name.isBlank()) return false;
        Set<String> names = bundledNames;
        // Several threads on the first call may each read the jar. Once stored, the set is never
        // re-read, even if it came back partial or empty.
        if (names == null) bundledNames = names = readBundledNames();
        return names.contains(normalize(name));
    }

    private static String normalize(String name) {
        String n = name.trim();
        if (n.startsWith("#")) n = n.substring(1);
        // 10 is the length of "minecraft:". "#Minecraft:Stone" and "stone" both normalise to
        // "STONE".
        if (n.regionMatches(true, 0, "minecraft:", 0, 10)) n = n.substring(10);
        return n.toUpperCase(Locale.ROOT);
    }

    private static Set<String> readBundledNames() {
        Set<String> names = new HashSet<>();
        try {
            // Reads the jar this class was loaded from. Only entries ending in .yml are scanned.
            Path jar = Path.of(Compat.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (JarFile file = new JarFile(jar.toFile())) {
                for (JarEntry entry : Collections.list(file.entries())) {
                    if (!entry.getName().endsWith(".yml")) continue;
                    String text = new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher matcher = TOKEN.matcher(text);
                    while (matcher.find()) names.add(normalize(matcher.group()));
                }
            }
        } catch (Exception ignored) {
            // an unreadable jar leaves whatever names were collected so far
        }
        return names;
    }

    // ==================== Reflection plumbing ====================

    private static Class<?> type(String name) {
        try {
            // false defers static initialisation, so probing runs no code of the probed class.
            return Class.forName(name, false, Compat.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The first of {@code params} is the return type, the rest the parameters; null when absent. */
    private static MethodHandle method(Class<?> owner, String name, Class<?>... params) {
        if (owner == null) return null;
        try {
            return LOOKUP.findVirtual(owner, name, MethodType.methodType(params[0],
                    Arrays.copyOfRange(params, 1, params.length)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A new instance of a bridge class, or null when it cannot be loaded on this server. */
    private static <T> T load(String className, Class<T> type) {
        try {
            return Class.forName(className, true, Compat.class.getClassLoader())
                    .asSubclass(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            NorsaRia.get().getLogger().log(Level.WARNING, "Could not load " + className, e);
            return null;
        }
    }

    private static StationBridge modernStations() {
        StationBridge modern = type("org.bukkit.inventory.MenuType") != null
                ? load("com.norsaria.modern.ModernStations", StationBridge.class) : null;
        return modern != null ? modern : new LegacyStations();
    }
}
