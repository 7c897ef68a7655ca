package com.norsaria.gui;

import com.norsaria.compat.Compat;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Fluent builder for menu items. Names and lore are MiniMessage, parsed through {@link Text}
 * (small caps, no italics).
 */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    private ItemBuilder(ItemStack item) {
        this.item = item;
        this.meta = item.getItemMeta();
    }

    public static ItemBuilder of(Material material) {
        return new ItemBuilder(new ItemStack(material));
    }

    /** Starts from a copy; the given stack is not changed. */
    public static ItemBuilder of(ItemStack item) {
        return new ItemBuilder(item.clone());
    }

    /**
     * Builds from a config section: {@code material}, {@code amount}, {@code name}, {@code lore},
     * {@code glow} and {@code item-model} (a namespaced key, on servers with item models). A
     * missing section gives a barrier.
     */
    public static ItemBuilder fromConfig(ConfigurationSection section, TagResolver... placeholders) {
        if (section == null) return of(Material.BARRIER);
        ItemBuilder builder = of(material(section.getString("material"), Material.STONE))
                .amount(section.getInt("amount", 1));
        if (section.contains("name")) builder.name(section.getString("name"), placeholders);
        builder.lore(section.getStringList("lore"), placeholders);
        if (section.getBoolean("glow")) builder.glow();
        String model = section.getString("item-model");
        NamespacedKey key = model == null ? null : NamespacedKey.fromString(model);
        if (key != null) builder.meta(meta -> Compat.setItemModel(meta, key));
        return builder;
    }

    /** The material of that name (any case, {@code minecraft:} optional), or the fallback. */
    public static Material material(String name, Material fallback) {
        Material material = name == null ? null : Material.matchMaterial(name.trim());
        return material != null ? material : fallback;
    }

    /** A filler item with a blank name. */
    public static ItemStack pane(Material material) {
        return of(material).name(" ").hideFlags().build();
    }

    public ItemBuilder name(String name, TagResolver... placeholders) {
        return meta(meta -> meta.displayName(Text.parse(name, placeholders)));
    }

    /** An already-built name; not italic unless it says so. */
    public ItemBuilder name(Component name) {
        return meta(meta -> meta.displayName(name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
    }

    public ItemBuilder lore(String... lines) {
        return lore(Arrays.asList(lines));
    }

    /** Replaces the lore. */
    public ItemBuilder lore(List<String> lines, TagResolver... placeholders) {
        return loreComponents(Text.parse(lines, placeholders));
    }

    /** Adds lines below the current lore. */
    public ItemBuilder addLore(List<String> lines, TagResolver... placeholders) {
        return meta(meta -> {
            List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
            lore.addAll(Text.parse(lines, placeholders));
            meta.lore(lore);
        });
    }

    public ItemBuilder loreComponents(List<Component> lines) {
        return meta(meta -> meta.lore(new ArrayList<>(lines)));
    }

    public ItemBuilder glow() {
        return meta(meta -> meta.setEnchantmentGlintOverride(true));
    }

    public ItemBuilder hideFlags() {
        return meta(meta -> meta.addItemFlags(ItemFlag.values()));
    }

    /** Adds an enchantment by key ({@code sharpness}, {@code minecraft:sharpness}); unknown keys are skipped. */
    public ItemBuilder enchant(String key, int level) {
        NamespacedKey id = NamespacedKey.fromString(key.toLowerCase(Locale.ROOT));
        Enchantment enchantment = id == null ? null : Registry.ENCHANTMENT.get(id);
        return enchantment == null ? this : meta(meta -> meta.addEnchant(enchantment, level, true));
    }

    public ItemBuilder amount(int amount) {
        item.setAmount(amount);
        return this;
    }

    /** Gives a player head the skin of a player, by name or UUID. */
    public ItemBuilder head(String owner) {
        return meta(meta -> {
            if (!(meta instanceof SkullMeta skull) || owner == null || owner.isEmpty()) return;
            UUID uuid = uuid(owner);
            Player online = uuid != null ? Bukkit.getPlayer(uuid) : Bukkit.getPlayerExact(owner);
            skull.setPlayerProfile(online != null ? online.getPlayerProfile()
                    : uuid != null ? Bukkit.createProfile(uuid, null) : Bukkit.createProfile(null, owner));
        });
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Runs a change on the item's meta (skipped for items without meta, such as air). */
    public ItemBuilder meta(Consumer<ItemMeta> change) {
        if (meta != null) change.accept(meta);
        return this;
    }

    public ItemStack build() {
        if (meta != null) item.setItemMeta(meta);
        return item;
    }
}
