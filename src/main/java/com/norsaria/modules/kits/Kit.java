package com.norsaria.modules.kits;

import com.norsaria.compat.Compat;
import com.norsaria.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * One kit: from the module config ({@code kits.<id>}) or created in-game and kept in
 * data/kits.yml. Settings are read directly by the module and the menu and changed with
 * {@code /kit set}.
 */
public final class Kit {

    /** Where a kit is stored: the module config, or the in-game data file. */
    public enum Source { CONFIG, DATA }

    /** The keys {@code /kit set} accepts, in the order they are written. */
    static final List<String> SETTINGS = List.of(
            "display-name", "icon", "slot", "permission", "cooldown", "one-time", "cost");

    final String id;
    final Source source;
    final List<ItemStack> items;
    String displayName;
    List<String> description;
    Material icon;
    /** Menu slot, or -1 to take the next free one. */
    int slot;
    /** Needed to claim; empty for none, never null. */
    String permission;
    /** Seconds between claims; 0 or less for none. */
    long cooldown;
    boolean oneTime;
    double cost;

    private Kit(String id, Source source, List<ItemStack> items) {
        this.id = id;
        this.source = source;
        this.items = items;
    }

    /** A new in-game kit holding copies of the given items. */
    static Kit create(String id, List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir()) copies.add(item.clone());
        }
        Kit kit = new Kit(id, Source.DATA, copies);
        kit.displayName = "<white>" + id;
        kit.description = List.of();
        kit.icon = copies.isEmpty() ? Material.CHEST : copies.get(0).getType();
        kit.slot = -1;
        kit.permission = "";
        return kit;
    }

    /** A kit from {@code kits.<id>}; its items are item sections under {@code items}. */
    public static Kit fromConfig(String id, ConfigurationSection section, Logger log) {
        List<ItemStack> items = new ArrayList<>();
        ConfigurationSection root = section.getConfigurationSection("items");
        if (root != null) {
            for (String key : root.getKeys(false)) {
                ItemStack item = item(root.getConfigurationSection(key));
                if (item == null) {
                    log.warning("[kits] Kit '" + id + "': item '" + key + "' has no valid material - skipped.");
                    continue;
                }
                items.add(item);
            }
        }
        Kit kit = new Kit(id, Source.CONFIG, items);
        kit.readSettings(section);
        return kit;
    }

    /** A kit created in-game; its items are stored serialized. */
    public static Kit fromData(String id, ConfigurationSection section, Logger log) {
        List<ItemStack> items = new ArrayList<>();
        try {
            for (ItemStack item : Compat.deserializeItems(Base64.getDecoder().decode(section.getString("items", "")))) {
                if (item != null && !item.getType().isAir()) items.add(item);
            }
        } catch (IllegalArgumentException e) {
            log.warning("[kits] Kit '" + id + "' in data/kits.yml has unreadable items: " + e.getMessage());
        }
        Kit kit = new Kit(id, Source.DATA, items);
        kit.readSettings(section);
        return kit;
    }

    /** One configured item: ItemBuilder's keys plus amount and enchants. */
    private static ItemStack item(ConfigurationSection s) {
        if (s == null || ItemBuilder.material(s.getString("material"), null) == null) return null;
        ItemBuilder builder = ItemBuilder.fromConfig(s);
        ConfigurationSection enchants = s.getConfigurationSection("enchants");
        if (enchants != null) {
            for (String enchant : enchants.getKeys(false)) builder.enchant(enchant, enchants.getInt(enchant, 1));
        }
        ItemStack item = builder.build();
        item.setAmount(Math.max(1, Math.min(s.getInt("amount", 1), item.getMaxStackSize())));
        return item;
    }

    private void readSettings(ConfigurationSection s) {
        displayName = s.getString("display-name", "<white>" + id);
        description = s.getStringList("description");
        Material fallback = items.isEmpty() ? Material.CHEST : items.get(0).getType();
        icon = ItemBuilder.material(s.getString("icon"), fallback);
        slot = s.getInt("slot", -1);
        permission = s.getString("permission", "");
        cooldown = s.getLong("cooldown", 0);
        oneTime = s.getBoolean("one-time", false);
        cost = s.getDouble("cost", 0);
    }

    /** Writes the settings only (config kits keep their item sections). */
    void writeSettings(ConfigurationSection s) {
        s.set("display-name", displayName);
        s.set("description", description);
        s.set("icon", icon.name());
        s.set("slot", slot);
        s.set("permission", permission);
        s.set("cooldown", cooldown);
        s.set("one-time", oneTime);
        s.set("cost", cost);
    }

    /** Writes the settings and the serialized items (in-game kits). */
    void writeData(ConfigurationSection s) {
        writeSettings(s);
        s.set("items", Base64.getEncoder().encodeToString(Compat.serializeItems(items)));
    }

    /** Changes one setting from command input; false for an unknown key or a bad value. */
    boolean set(String key, String value) {
        try {
            switch (key.toLowerCase(Locale.ROOT)) {
                case "display-name" -> displayName = value;
                case "icon" -> {
                    Material material = ItemBuilder.material(value, null);
                    if (material == null || !material.isItem()) return false;
                    icon = material;
                }
                case "slot" -> slot = Integer.parseInt(value);
                case "permission" -> permission = value.equals("-") || value.equalsIgnoreCase("none") ? "" : value;
                case "cooldown" -> cooldown = Long.parseLong(value);
                case "one-time" -> {
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) return false;
                    oneTime = Boolean.parseBoolean(value.toLowerCase(Locale.ROOT));
                }
                case "cost" -> {
                    double parsed = Double.parseDouble(value);
                    // Negative, NaN and infinite costs are refused.
                    if (!(parsed >= 0) || Double.isInfinite(parsed)) return false;
                    cost = parsed;
                }
                default -> {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /** The menu icon: a new stack the caller may change. */
    public ItemStack icon() {
        return new ItemStack(icon);
    }

    /** Copies of the kit's items, to hand out. */
    public List<ItemStack> items() {
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack item : items) copies.add(item.clone());
        return copies;
    }
}
