package com.norsaria.modules.tools;

import java.util.Locale;

import org.bukkit.Material;

/**
 * Extraction families for the tools this module understands out of the box.
 */
enum ToolType {

    HAMMER(Material.DIAMOND_PICKAXE, "hammer"),
    EXCAVATOR(Material.DIAMOND_SHOVEL, "excavator"),
    TREECAPITATOR(Material.DIAMOND_AXE, "tree-fall"),
    HARVESTER(Material.DIAMOND_HOE, "harvest"),
    SELL_WAND(Material.BLAZE_ROD, "sell");

    private final Material fallback;
    private final String effect;

    ToolType(Material fallback, String effect) {
        this.fallback = fallback;
        this.effect = effect;
    }

    Material fallback() { return fallback; }
    String effect() { return effect; }

    /** Whether the tool breaks an area of blocks. */
    boolean breaksArea() { return this == HAMMER || this == EXCAVATOR; }

    static ToolType parse(String name) {
        if (name == null) return null;
        try { return valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_')); }
        catch (IllegalArgumentException ex) { return null; }
    }
}
