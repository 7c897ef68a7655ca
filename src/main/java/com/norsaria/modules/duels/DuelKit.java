package com.norsaria.modules.duels;

import com.norsaria.gui.ItemBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** A kit: its items for both teams, the effects and modes it allows, and its gameplay rules. */
final class DuelKit {

    /** Slot count of a duel loadout: 36 hotbar+inventory, then armor boots..helmet, then offhand. */
    static final int SIZE = 41;

    private final String id;
    private final String displayName;
    private final Material icon;
    private final List<String> description;

    /**
     * The loadouts per team: [team 1, team 2]. Null for the "Own Inventory" kit.
     */
    private final ItemStack[][] contents;
    private final java.util.List<org.bukkit.potion.PotionEffect> effects;
    private final List<DuelMode> modes;
    private final Rules rules;
    private final boolean preset;           // built from config
    private final boolean own;              // synthesized "Own Inventory" loadout

    /**
     * Which blocks players may break during a match.
     */
    enum BreakRule {NONE, PLACED, ALL}

    /**
     * Per-kit gameplay rules, read from a kit's {@code rules:} section over the given defaults.
     */
    static final class Rules {
        /** Players may place blocks. */
        boolean build;
        /** Which blocks players may break. */
        BreakRule breakRule = BreakRule.NONE;
        /** Blocks listed as breakable in the config. Empty = nothing. */
        Set<org.bukkit.Material> breakable = java.util.EnumSet.noneOf(org.bukkit.Material.class);
        // ---- world-state toggles ----
        /** Whether explosions break arena blocks (off = blast damage only). */
        boolean explosionsBreakBlocks;
        /** Whether food regenerates health. */
        boolean naturalRegen = true;
        /** Whether hunger drops at all. */
        boolean hunger = true;
        /** Whether fall damage is taken. */
        boolean fallDamage = true;
        /** Whether players take ANY combat damage. */
        boolean damage = true;
        /** Keep-inventory on death (items stay with the player). */
        boolean keepInventory;
        /** Blocks drop their items when broken by the player. */
        boolean blockDrops;
        /** Fireballs launched by players. */
        boolean fireballs;
        /** TNT primes the instant it is placed. */
        boolean tntAutoPrime;

        /** Reads a rules section, falling back to the given defaults per key. */
        static Rules read(org.bukkit.configuration.ConfigurationSection s, Rules defaults) {
            // Works on a copy, so changes here never reach the shared defaults object.
            Rules r = defaults == null ? new Rules() : defaults.copy();
            // A kit with no rules section gets the defaults unchanged.
            if (s == null) return r;
            r.build = s.getBoolean("build", r.build);
            String b = s.getString("break");
            if (b != null) {
                try {
                    // An unknown break value keeps the rule inherited from the defaults.
                    r.breakRule = BreakRule.valueOf(b.toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // A present key replaces the defaults entirely, so an empty list means nothing is
            // breakable. Unknown names and non-block materials are dropped.
            if (s.contains("breakable")) {
                r.breakable = java.util.EnumSet.noneOf(org.bukkit.Material.class);
                for (String name : s.getStringList("breakable")) {
                    org.bukkit.Material m = org.bukkit.Material.matchMaterial(name);
                    if (m != null && m.isBlock()) {
                        r.breakable.add(m);
                    }
                }
            }
            r.explosionsBreakBlocks = s.getBoolean("explosions-break-blocks", r.explosionsBreakBlocks);
            r.naturalRegen = s.getBoolean("natural-regen", r.naturalRegen);
            r.hunger = s.getBoolean("hunger", r.hunger);
            r.fallDamage = s.getBoolean("fall-damage", r.fallDamage);
            r.damage = s.getBoolean("damage", r.damage);
            r.keepInventory = s.getBoolean("keep-inventory", r.keepInventory);
            r.blockDrops = s.getBoolean("block-drops", r.blockDrops);
            r.fireballs = s.getBoolean("fireballs", r.fireballs);
            r.tntAutoPrime = s.getBoolean("tnt-auto-prime", r.tntAutoPrime);
            return r;
        }

        /** Writes the rules into a section. */
        void write(org.bukkit.configuration.ConfigurationSection s) {
            s.set("build", build);
            s.set("break", breakRule.name());
            // Stored as enum names, which matchMaterial accepts when read back.
            s.set("breakable", breakable.stream().map(Enum::name).toList());
            s.set("explosions-break-blocks", explosionsBreakBlocks);
            s.set("natural-regen", naturalRegen);
            s.set("hunger", hunger);
            s.set("fall-damage", fallDamage);
            s.set("damage", damage);
            s.set("keep-inventory", keepInventory);
            s.set("block-drops", blockDrops);
            s.set("fireballs", fireballs);
            s.set("tnt-auto-prime", tntAutoPrime);
        }

        Rules copy() {
            Rules r = new Rules();
            r.build = build;
            r.breakRule = breakRule;
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, and breakable
            // is typed only as Set, so the empty case is built separately.
            r.breakable = breakable.isEmpty() ? java.util.EnumSet.noneOf(org.bukkit.Material.class)
                    : java.util.EnumSet.copyOf(breakable);
            r.explosionsBreakBlocks = explosionsBreakBlocks;
            r.naturalRegen = naturalRegen;
            r.hunger = hunger;
            r.fallDamage = fallDamage;
            r.damage = damage;
            r.keepInventory = keepInventory;
            r.blockDrops = blockDrops;
            r.fireballs = fireballs;
            r.tntAutoPrime = tntAutoPrime;
            return r;
        }

        /** The editor keys, in display order. */
        static final List<String> KEYS = List.of("build", "break", "explosions-break-blocks", "natural-regen",
                "hunger", "fall-damage", "damage", "keep-inventory", "block-drops", "fireballs", "tnt-auto-prime");

        /** Sets one key from user input (handles "break" too). Returns false on unknown key / bad value. */
        boolean set(String key, String value) {
            // Checked before the true/false test, because its values are rule names, not booleans.
            if (key.equals("break")) {
                try {
                    breakRule = BreakRule.valueOf(value.toUpperCase(java.util.Locale.ROOT));
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
            // Rejected here because Boolean.parseBoolean would quietly turn any other text into
            // false.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                return false;
            }
            boolean b = Boolean.parseBoolean(value.toLowerCase(java.util.Locale.ROOT));
            switch (key) {
                case "build" -> build = b;
                case "explosions-break-blocks" -> explosionsBreakBlocks = b;
                case "natural-regen" -> naturalRegen = b;
                case "hunger" -> hunger = b;
                case "fall-damage" -> fallDamage = b;
                case "damage" -> damage = b;
                case "keep-inventory" -> keepInventory = b;
                case "block-drops" -> blockDrops = b;
                case "fireballs" -> fireballs = b;
                case "tnt-auto-prime" -> tntAutoPrime = b;
                default -> {
                    return false;
                }
            }
            return true;
        }
    }

    DuelKit(String id, String displayName, Material icon, List<String> description, ItemStack[][] contents,
            java.util.List<org.bukkit.potion.PotionEffect> effects, List<DuelMode> modes, Rules rules, boolean preset, boolean own) {
        this.id = id;
        this.displayName = displayName;
        this.icon = icon;
        this.description = description;
        this.contents = contents;
        this.effects = effects;
        // No modes = classic only.
        this.modes = modes.isEmpty() ? List.of(DuelMode.CLASSIC) : List.copyOf(modes);
        this.rules = rules;
        this.preset = preset;
        this.own = own;
    }

    String id() {
        return id;
    }

    String displayName() {
        return displayName;
    }

    Material icon() {
        return icon;
    }

    List<String> description() {
        return description;
    }

    java.util.List<org.bukkit.potion.PotionEffect> effects() {
        return effects;
    }

    List<DuelMode> modes() {
        return modes;
    }

    Rules rules() {
        return rules;
    }

    boolean preset() {
        return preset;
    }

    boolean own() {
        return own;
    }

    /**
     * The base contents: team 1's loadout, or an empty one when the kit has none.
     */
    ItemStack[] contents() {
        // For the "Own Inventory" kit this returns a new, all-empty array of SIZE on each call.
        return contents == null ? new ItemStack[SIZE] : contents[0];
    }

    /**
     * A fresh copy of {@code team}'s loadout (1 or 2) for handing out.
     */
    ItemStack[] copy(int team) {
        if (contents == null) {
            // Callers must handle null, which is returned for the "Own Inventory" kit.
            return null;
        }
        // Team numbers are clamped to the two loadouts. For example, copy(0) gives team 1 and
        // copy(5) gives team 2.
        ItemStack[] src = contents[Math.max(0, Math.min(1, team - 1))];
        ItemStack[] out = new ItemStack[src.length];
        for (int i = 0; i < src.length; i++) {
            // Each stack is cloned, so changes to handed-out items never reach the kit's template.
            out[i] = src[i] == null ? null : src[i].clone();
        }
        return out;
    }

    /**
     * The non-empty stack count in the base (team 1) contents.
     */
    int itemCount() {
        int n = 0;
        for (ItemStack is : contents()) {
            // Air stacks count as empty slots.
            if (is != null && !is.getType().isAir()) n++;
        }
        return n;
    }

    String modeNames() {
        return String.join(", ", modes.stream().map(DuelMode::key).toList());
    }

    /**
     * Context shared by every kit built in one load pass.
     */
    record Context(String[] teamColors, org.bukkit.Color[] teamRgb,
                   org.bukkit.NamespacedKey goldenHeadKey) {
    }

    /**
     * Builds a kit from its config section; {@code %team%} in item materials resolves per team, so each team
     * gets its own loadout.
     */
    static DuelKit fromConfig(String id, org.bukkit.configuration.ConfigurationSection s, Rules arenaDefaults,
                              Context ctx) {
        ItemStack[][] contents = new ItemStack[2][];
        for (int team = 0; team < 2; team++) {
            // Built once per team so that %team% resolves to each team's colour.
            contents[team] = buildItems(s, team, ctx);
        }

        Material icon = ItemBuilder.material(s.getString("icon"), Material.IRON_SWORD);
        return new DuelKit(id, s.getString("display-name", "<white>" + id), icon, s.getStringList("description"),
                contents, parseEffects(s.getStringList("effects")), parseModes(s.getStringList("modes")),
                Rules.read(s.getConfigurationSection("rules"), arenaDefaults), true, false);
    }

    /**
     * Builds one team's loadout from {@code items:}, {@code armor:} and {@code offhand:}. Items without a free
     * configured slot go into the next free main-inventory slot.
     */
    private static ItemStack[] buildItems(org.bukkit.configuration.ConfigurationSection s, int team, Context ctx) {
        ItemStack[] items = new ItemStack[SIZE];
        int next = 0;
        for (java.util.Map<?, ?> entry : s.getMapList("items")) {
            org.bukkit.configuration.ConfigurationSection e = section(entry);
            ItemStack stack = item(e, team, ctx);
            if (stack == null) continue;
            // Repeat is clamped to 1..36, the size of the main inventory.
            int repeat = Math.max(1, Math.min(36, e.getInt("repeat", 1)));
            for (int r = 0; r < repeat; r++) {
                // Only the first copy uses the configured slot, and later copies take free slots.
                // For example, slot 3 with repeat 3 fills slot 3 and then the first two free
                // slots.
                int slot = e.contains("slot") && r == 0 ? e.getInt("slot") : -1;
                // A slot that is out of range or already taken falls back to the next free slot.
                if (slot < 0 || slot >= 36 || items[slot] != null) {
                    while (next < 36 && items[next] != null) next++;
                    // When the main inventory is full, the remaining copies of this entry are
                    // dropped. Later entries can still use their own free configured slot.
                    if (next >= 36) break;
                    slot = next;
                }
                items[slot] = stack.clone();
            }
        }
        org.bukkit.configuration.ConfigurationSection armor = s.getConfigurationSection("armor");
        if (armor != null) {
            // Indexes 36..39 hold boots to helmet, and 40 holds the offhand, matching SIZE.
            items[36] = item(armor.getConfigurationSection("boots"), team, ctx);
            items[37] = item(armor.getConfigurationSection("leggings"), team, ctx);
            items[38] = item(armor.getConfigurationSection("chestplate"), team, ctx);
            items[39] = item(armor.getConfigurationSection("helmet"), team, ctx);
        }
        items[40] = item(s.getConfigurationSection("offhand"), team, ctx);
        return items;
    }

    /**
     * Wraps a YAML list entry (`{material: X, name: Y}`) as a section for {@link #item}.
     */
    private static org.bukkit.configuration.ConfigurationSection section(java.util.Map<?, ?> map) {
        org.bukkit.configuration.MemoryConfiguration mem = new org.bukkit.configuration.MemoryConfiguration();
        return mem.createSection("item", map);
    }

    /**
     * Builds one item section into a stack, {@code %team%} → the team's colour name; null when the material
     * is missing or unknown.
     */
    static ItemStack item(org.bukkit.configuration.ConfigurationSection s, int team, Context ctx) {
        if (s == null) return null;
        String raw = s.getString("material", "");
        // teamColors must have an entry for indexes 0 and 1.
        raw = raw.replace("%team%", ctx.teamColors()[team]).replace("%TEAM%", ctx.teamColors()[team]);
        Material mat = ItemBuilder.material(raw, null);
        if (mat == null) return null;
        ItemBuilder b = ItemBuilder.of(mat);
        if (s.contains("name")) b.name(s.getString("name"));
        if (!s.getStringList("lore").isEmpty()) b.lore(s.getStringList("lore"));
        org.bukkit.configuration.ConfigurationSection ench = s.getConfigurationSection("enchants");
        if (ench != null) {
            // An enchant with no level configured gets level 1.
            for (String e : ench.getKeys(false)) b.enchant(e, ench.getInt(e, 1));
        }
        if (s.getBoolean("glow")) b.glow();
        if (s.getBoolean("hide-flags")) b.hideFlags();
        String potion = s.getString("potion");
        String color = s.getString("color");
        boolean unbreak = s.getBoolean("unbreakable");
        boolean golden = s.getBoolean("golden-head");
        b.meta(meta -> {
            if (potion != null && meta instanceof org.bukkit.inventory.meta.PotionMeta pm) {
                try {
                    // An unknown potion type leaves the potion's default base type.
                    pm.setBasePotionType(org.bukkit.potion.PotionType.valueOf(potion.toUpperCase(java.util.Locale.ROOT)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (color != null && meta instanceof org.bukkit.inventory.meta.LeatherArmorMeta lm) {
                // "team" uses that team's RGB. A malformed hex value leaves the leather colour
                // unchanged.
                org.bukkit.Color c = color.equalsIgnoreCase("team")
                        ? ctx.teamRgb()[team] : hex(color);
                if (c != null) lm.setColor(c);
            }
            if (unbreak) meta.setUnbreakable(true);
            if (golden) {
                meta.getPersistentDataContainer().set(ctx.goldenHeadKey(),
                        org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
            }
        });
        // The configured amount, clamped between 1 and the material's max stack size.
        ItemStack result = b.build();
        // For example, amount 100 on a 64-stack material gives 64, and 0 or a negative amount
        // gives 1.
        result.setAmount(Math.max(1, Math.min(s.getInt("amount", 1), result.getMaxStackSize())));
        return result;
    }

    /**
     * #RRGGBB → Color, or null when malformed.
     */
    static org.bukkit.Color hex(String input) {
        if (input == null) return null;
        try {
            // The mask keeps the low 24 bits, so values outside that range do not reach fromRGB. A
            // leading "#" is optional, so "FF8800" and "#FF8800" give the same colour.
            return org.bukkit.Color.fromRGB(Integer.parseInt(input.replace("#", ""), 16) & 0xFFFFFF);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses "effect:level" strings into infinite effects; unknown effects are skipped.
     */
    static java.util.List<org.bukkit.potion.PotionEffect> parseEffects(List<String> list) {
        java.util.List<org.bukkit.potion.PotionEffect> out = new java.util.ArrayList<>();
        for (String e : list) {
            // Anything after a second colon is ignored.
            String[] p = e.split(":");
            org.bukkit.potion.PotionEffectType type;
            try {
                type = org.bukkit.Registry.EFFECT.get(org.bukkit.NamespacedKey
                        .minecraft(p[0].trim().toLowerCase(java.util.Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                continue;
            }
            if (type == null) continue;
            int level = 1;
            if (p.length > 1) {
                try {
                    // Levels below 1 become 1. A level that is not a number keeps 1.
                    level = Math.max(1, Integer.parseInt(p[1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            // A duration of -1 makes the effect infinite. The amplifier is level - 1, so "speed:2"
            // gives amplifier 1. Ambient and particles are off, and the icon is shown.
            out.add(new org.bukkit.potion.PotionEffect(type, -1, level - 1, false, false, true));
        }
        return out;
    }

    /**
     * Inverse of {@link #parseEffects} for saving "effect:level" lines.
     */
    static List<String> effectStrings(java.util.List<org.bukkit.potion.PotionEffect> effects) {
        return effects.stream()
                .map(e -> e.getType().getKey().getKey() + ":" + (e.getAmplifier() + 1)).toList();
    }

    /**
     * Parses game-mode names (case/format-tolerant: "the_bridge", "bed-fight", "FIREBALL") into an ordered,
     * de-duplicated list; unknown names are skipped.
     */
    static List<DuelMode> parseModes(List<String> list) {
        // The set drops duplicates and keeps the first-seen order.
        java.util.Set<DuelMode> out = new java.util.LinkedHashSet<>();
        for (String s : list) {
            DuelMode m = DuelMode.parse(s);
            if (m != null) out.add(m);
        }
        return new ArrayList<>(out);
    }

    /**
     * A kit built from a captured/saved inventory, carrying its own modes and rules.
     */
    static DuelKit saved(String id, String displayName, Material icon, ItemStack[] items,
                         java.util.List<org.bukkit.potion.PotionEffect> effects, java.util.List<DuelMode> modes, Rules rules) {
        ItemStack[] sized = new ItemStack[SIZE];
        // Longer inputs are cut to SIZE, and shorter ones are padded with empty slots.
        System.arraycopy(items, 0, sized, 0, Math.min(items.length, SIZE));
        // Both teams share the one saved loadout.
        return new DuelKit(id, displayName, icon, List.of(), new ItemStack[][]{sized, sized}, effects, modes, rules, false, false);
    }

    /**
     * The special "Own Inventory" loadout for queueing with whatever is on you.
     */
    static DuelKit own(String displayName, java.util.List<DuelMode> modes, Rules rules) {
        // With no contents, copy() returns null, contents() is empty, and itemCount() is 0.
        return new DuelKit("own", displayName, Material.CHEST, List.of(), null,
                java.util.List.of(), modes, rules, false, true);
    }
}
