/*
 * Holds one prize's data. Every field is fixed at construction except preview, which starts as the
 * display item and can be replaced only through the package-private setter.
 */
package com.norsaria.modules.crates;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

/**
 * A prize that can be rolled from a crate: a display item, optional items and
 * commands, and a preview item shown during animations.
 */
public final class Reward {

    private final String id;
    private final Rarity rarity;
    private final double chance;
    private final ItemStack display;
    private final Component name;
    private final boolean giveDisplay;
    private final List<ItemStack> items;
    private final List<String> commands;
    private ItemStack preview;

    public Reward(String id, Rarity rarity, double chance, ItemStack display, Component name,
                  boolean giveDisplay, List<ItemStack> items, List<String> commands) {
        this.id = id;
        this.rarity = rarity;
        this.chance = chance;
        this.display = display;
        this.name = name;
        this.giveDisplay = giveDisplay;
        // List.copyOf makes unmodifiable copies, so the returned lists cannot be changed and later
        // edits to the caller's lists do not show; it throws on a null list or element.
        this.items = List.copyOf(items);
        this.commands = List.copyOf(commands);
        this.preview = display;
    }

    public String id() {
        return id;
    }

    public Rarity rarity() {
        return rarity;
    }

    public double chance() {
        return chance;
    }

    public ItemStack display() {
        return display;
    }

    public Component name() {
        return name;
    }

    public boolean giveDisplay() {
        return giveDisplay;
    }

    public List<ItemStack> items() {
        return items;
    }

    public List<String> commands() {
        return commands;
    }

    public ItemStack preview() {
        return preview;
    }

    /**
     * Changes what animations show through preview() without touching display.
     */
    void preview(ItemStack preview) {
        this.preview = preview;
    }
}
