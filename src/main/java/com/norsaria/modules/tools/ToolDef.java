package com.norsaria.modules.tools;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.configuration.ConfigurationSection;

/** One configured tool, with typed accessors over its section. */
record ToolDef(String id, ToolType type, ConfigurationSection section) {

    /** Horizontal radius: 0 = single block, 1 = 3x3, 2 = 5x5, 3 = 7x7 (capped at 3). */
    int radius() {
        // Clamped to 0..3, so 5 becomes 3 and -1 becomes 0.
        return Math.max(0, Math.min(3, section.getInt("radius", 1)));
    }

    /** Depth in blocks: 1..3 layers. */
    int depth() {
        // Clamped to 1..3, so 0 becomes 1.
        return Math.max(1, Math.min(3, section.getInt("depth", 1)));
    }

    /** The area size label, e.g. "3x3" for radius 1, "7x7" for radius 3. */
    String size() {
        // Built from the clamped radius: radius 2 gives side 5, "5x5".
        int side = radius() * 2 + 1;
        return side + "x" + side;
    }

    /** Per-tool cap on area breaks: the global ceiling caps whatever the file asks for. */
    int maxBlocks(int global) {
        // The result is never above global and never below 1. With global 100, a file value of 200
        // gives 100 and 0 gives 1.
        return Math.max(1, Math.min(global, section.getInt("max-blocks", 64)));
    }

    /** Uses a new tool starts with; negative means unlimited. */
    int defaultUses() {
        return section.getInt("uses", -1);
    }

    double multiplier() {
        // A negative multiplier is clamped to 0.
        return Math.max(0, section.getDouble("multiplier", 1.0));
    }

    long cooldownMs() {
        return Math.max(0, section.getLong("cooldown-ms", 0));
    }

    boolean flag(String path, boolean def) {
        return section.getBoolean(path, def);
    }

    long shardPrice() {
        return Math.max(0, section.getLong("shop.shard-price", 0));
    }

    /** 0 means no money price for this tool. */
    double moneyPrice() {
        return Math.max(0, section.getDouble("shop.money-price", 0));
    }

    String buyPermission() {
        return section.getString("shop.permission", "");
    }

    boolean forSale() {
        // The tool is for sale if either price is positive.
        return shardPrice() > 0 || moneyPrice() > 0;
    }

    /** Mineable-block tags named in the file ("pickaxe", "shovel", "axe", "hoe"), in order. */
    List<Tag<Material>> mineable() {
        List<String> names = section.getStringList("mineable");
        if (names.isEmpty()) {
            // With no list, excavators default to shovel blocks and every other type to pickaxe
            // blocks.
            names = List.of(type == ToolType.EXCAVATOR ? "shovel" : "pickaxe");
        }
        List<Tag<Material>> tags = new ArrayList<>();
        for (String name : names) {
            switch (name.toLowerCase(Locale.ROOT)) {
                case "pickaxe" -> tags.add(Tag.MINEABLE_PICKAXE);
                case "shovel" -> tags.add(Tag.MINEABLE_SHOVEL);
                case "axe" -> tags.add(Tag.MINEABLE_AXE);
                case "hoe" -> tags.add(Tag.MINEABLE_HOE);
                default -> { // unknown names are ignored, a typo must not break the tool
                }
            }
        }
        return tags;
    }

    Set<Material> materials(String path) {
        // Names that do not match a material are skipped. A missing path gives an empty set.
        Set<Material> out = EnumSet.noneOf(Material.class);
        for (String name : section.getStringList(path)) {
            Material found = Material.matchMaterial(name);
            if (found != null) {
                out.add(found);
            }
        }
        return out;
    }
}
