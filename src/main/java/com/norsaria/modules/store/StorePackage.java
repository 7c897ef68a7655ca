package com.norsaria.modules.store;

import com.norsaria.gui.ItemBuilder;

import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One package of {@code packages.<id>} in store.yml: what the menu shows for it and the console
 * commands a purchase runs ({placeholders} in {@link StoreDelivery}). {@code name}, {@code price}
 * and {@code broadcast} are MiniMessage; {@code head} and {@code broadcast} are "" when unset.
 */
record StorePackage(String id, String name, String price, List<String> commands, boolean requireOnline,
                    boolean needsUuid, boolean repeatPerQuantity, boolean firework, boolean showInMenu,
                    boolean glow, int maxQuantity, int slot, int customModelData, String broadcast,
                    String head, String url, Material icon, List<String> description) {

    /** Package ids: lower-case letters, digits, {@code _ . -}. */
    static final Pattern ID = Pattern.compile("[a-z0-9_.-]+");

    /** Reads a package; the website link falls back to the store's. */
    static StorePackage load(String id, ConfigurationSection section, String fallbackUrl) {
        List<String> commands = List.copyOf(section.getStringList("commands"));
        return new StorePackage(id,
                section.getString("name", id),
                section.getString("price", ""),
                commands,
                section.getBoolean("require-online", true),
                commands.stream().anyMatch(command -> command.contains("{uuid}")),
                section.getBoolean("repeat-per-quantity", false),
                section.getBoolean("firework", false),
                section.getBoolean("show-in-menu", true),
                section.getBoolean("glow", false),
                Math.max(1, section.getInt("max-quantity", Integer.MAX_VALUE)),
                section.getInt("slot", -1),
                section.getInt("custom-model-data", 0),
                section.getString("broadcast", ""),
                section.getString("head", ""),
                section.getString("url", fallbackUrl),
                ItemBuilder.material(section.getString("icon"), Material.CHEST),
                List.copyOf(section.getStringList("description")));
    }
}
