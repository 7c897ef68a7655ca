/*
 * Parses one configured hologram line into a kind-tagged record. A null, blank or "#empty" line
 * becomes a spacer; "#item:", "#block:" and "#head:" lines carry a built item stack; "#anim:"
 * lines carry several text frames; anything else is plain text. Prefixes are matched on a
 * lowercased copy, but the rest is cut from the original line, so it keeps its case. frame then
 * chooses the text to show for a tick count using the stored interval.
 */
package com.norsaria.modules.holograms;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * One parsed hologram line: text (optionally animated), an item, a block, a
 * player head, or an empty spacer.
 */
record HoloLine(HoloLine.Kind kind, List<String> frames, int interval, ItemStack item,
        TagResolver extra) {

    enum Kind {
        TEXT,
        EMPTY,
        ITEM,
        BLOCK,
        HEAD
    }

    /** A single plain-text line. */
    static HoloLine text(String raw, TagResolver extra) {
        // Interval 0 is only ever paired with a single frame, so frame never divides by it.
        return new HoloLine(Kind.TEXT, List.of(raw), 0, null, extra);
    }

    static HoloLine parse(String raw, org.bukkit.configuration.ConfigurationSection animations,
            TagResolver extra) {
        String line = raw == null ? "" : raw;
        String lower = line.toLowerCase(java.util.Locale.ROOT);
        if (line.isBlank() || lower.equals("#empty")) {
            return new HoloLine(Kind.EMPTY, List.of(""), 0, null, extra);
        }
        if (lower.startsWith("#item:")) {
            // Item and block lines are built with a null resolver, unlike text lines.
            return item(Kind.ITEM, line.substring(6));
        }
        if (lower.startsWith("#block:")) {
            return item(Kind.BLOCK, line.substring(7));
        }
        if (lower.startsWith("#head:")) {
            String value = line.substring(6).trim();
            // An empty head value falls back to "MHF_Question".
            ItemStack head = com.norsaria.gui.ItemBuilder.of(org.bukkit.Material.PLAYER_HEAD)
                    .head(value.isEmpty() ? "MHF_Question" : value).build();
            return new HoloLine(Kind.HEAD, List.of(""), 0, head, extra);
        }
        if (lower.startsWith("#anim:")) {
            return animation(line.substring(6), animations, extra);
        }
        return text(line, extra);
    }

    private static HoloLine item(Kind kind, String spec) {
        // The first segment is the material and later segments are flags, of which only "glow" has
        // an effect; "diamond:glow" gives a glowing diamond, and an unknown, air or non-item
        // material becomes a barrier.
        String[] parts = spec.trim().split(":");
        Material material = Material.matchMaterial(parts[0].trim());
        if (material == null || material.isAir() || !material.isItem()) {
            material = Material.BARRIER;
        }
        com.norsaria.gui.ItemBuilder builder = com.norsaria.gui.ItemBuilder.of(material);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equalsIgnoreCase("glow")) {
                builder.glow();
            }
        }
        return new HoloLine(kind, List.of(""), 0, builder.build(), null);
    }

    private static HoloLine animation(String spec, org.bukkit.configuration.ConfigurationSection animations,
            TagResolver extra) {
        // Inline: #anim:<interval>:frame1|frame2
        int colon = spec.indexOf(':');
        // Inline form needs a colon after at least one character and a numeric prefix: "5:A|B"
        // gives interval 5 and frames A and B. split with -1 keeps empty frames, so "5:A|" yields
        // A and an empty frame. A non-numeric prefix falls through to the named lookup.
        if (colon > 0) {
            try {
                int interval = Integer.parseInt(spec.substring(0, colon).trim());
                List<String> frames = new ArrayList<>(List.of(spec.substring(colon + 1).split("\\|", -1)));
                if (!frames.isEmpty()) {
                    return new HoloLine(Kind.TEXT, frames, Math.max(1, interval), null, extra);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Named: #anim:<name> looked up in the animations section.
        org.bukkit.configuration.ConfigurationSection anim = animations == null ? null
                : animations.getConfigurationSection(spec.trim());
        // A missing or empty animation becomes a visible red error line instead of failing.
        if (anim == null) {
            return text("<red>Unknown animation: " + spec.trim(), extra);
        }
        List<String> frames = anim.getStringList("frames");
        if (frames.isEmpty()) {
            return text("<red>Animation without frames: " + spec.trim(), extra);
        }
        // Named animations default to interval 10, and both forms clamp the interval to at least
        // 1.
        return new HoloLine(Kind.TEXT, frames, Math.max(1, anim.getInt("interval", 10)), null, extra);
    }

    boolean isText() {
        return kind == Kind.TEXT;
    }

    boolean isItem() {
        return kind == Kind.ITEM || kind == Kind.BLOCK || kind == Kind.HEAD;
    }

    /** True when the text has several frames or contains a {phase} placeholder. */
    boolean animated() {
        // A single frame still counts as animated when it contains "{phase}".
        return kind == Kind.TEXT && (frames.size() > 1 || frames.get(0).contains("{phase}"));
    }

    /** The frame to show at a game tick. */
    String frame(long ticks) {
        if (frames.size() <= 1) {
            return frames.get(0);
        }
        // Ticks are divided by the interval before taking the frame index: with interval 10 and 3
        // frames, tick 25 gives 2 % 3 = 2 and tick 35 gives 3 % 3 = 0.
        return frames.get((int) ((ticks / interval) % frames.size()));
    }
}
