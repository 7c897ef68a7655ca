/*
 * Reads crates.yml into two insertion-ordered maps, rarities keyed by upper-cased id and crates
 * keyed by lower-cased id, which the rest of the module queries through get, crates and ids. load
 * has to run first, and it calls loadRarities before building any crate, so each reward can
 * resolve its rarity or fall back to the first one defined. Each crate section is then built by
 * loadCrate, whose rewards come from loadReward, and every reward gets a preview icon showing its
 * roll chance. A crate that throws while loading is logged and skipped while the others still
 * load. Each reload clears both maps before filling them again.
 */
package com.norsaria.modules.crates;

import com.norsaria.compat.Compat;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Loads rarities and crates from {@code crates.yml}.
 */
final class CrateRegistry {

    /**
     * Keys are upper-cased ids, and insertion order is kept so the first configured rarity can
     * serve as the fallback.
     */
    private final Map<String, Rarity> rarities = new LinkedHashMap<>();
    /**
     * Keys are lower-cased ids, matching the lower-casing done in get.
     */
    private final Map<String, Crate> crates = new LinkedHashMap<>();
    /**
     * Set by loadRarities, which must run before loadReward so that an unknown rarity never
     * resolves to null.
     */
    private Rarity fallbackRarity;

    void load(FileConfiguration config, Logger log) {
        loadRarities(config);
        // Cleared after rarities reload, so a file without a 'crates' section leaves no crates
        // rather than stale ones.
        crates.clear();

        ConfigurationSection root = config.getConfigurationSection("crates");
        if (root == null) {
            log.warning("[crates] crates.yml has no 'crates' section.");
            return;
        }
        // Read once and applied to every reward of every crate.
        List<String> previewLore = config.getStringList("gui.preview.reward-lore");

        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) continue;
            try {
                // Ids are lower-cased here, so two sections differing only in case collapse into
                // one entry at the put below, with the later section winning.
                Crate crate = loadCrate(id.toLowerCase(Locale.ROOT), section, log);
                // Pre-build each reward's preview icon with its roll chance.
                for (Reward reward : crate.rewards()) {
                    // The chance is formatted in the US locale with two decimals, e.g. 12.5
                    // becomes "12.50", so the separator is a point whatever the server locale.
                    reward.preview(ItemBuilder.of(reward.display())
                            .addLore(previewLore,
                                    Text.ph("rarity", reward.rarity().name()),
                                    Text.ph("chance", String.format(Locale.US, "%.2f", crate.percent(reward))))
                            .build());
                }
                crates.put(crate.id(), crate);
            } catch (Exception e) {
                // Any exception skips just this crate, and only its message is logged.
                log.warning("[crates] Failed to load crate '" + id + "': " + e.getMessage());
            }
        }
    }

    private void loadRarities(FileConfiguration config) {
        rarities.clear();
        ConfigurationSection root = config.getConfigurationSection("rarities");
        if (root != null) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(id);
                if (s == null) continue;
                // Upper-cased so that loadReward, which upper-cases the rarity it looks up,
                // matches regardless of case.
                String upper = id.toUpperCase(Locale.ROOT);
                rarities.put(upper, new Rarity(
                        upper,
                        Text.parse(s.getString("name", id)),
                        ItemBuilder.material(s.getString("pane"), Material.GRAY_STAINED_GLASS_PANE),
                        s.getBoolean("broadcast", false),
                        s.getBoolean("firework", false),
                        color(s.getString("color", "#ffffff")),
                        Sfx.of(s, "sound")));
            }
        }
        // The fallback is the first rarity defined, or a built-in default.
        fallbackRarity = rarities.isEmpty()
                ? new Rarity("COMMON", Component.text("Common"), Material.GRAY_STAINED_GLASS_PANE,
                false, false, Color.WHITE, new Sfx("entity.experience_orb.pickup", 1f, 1f))
                : rarities.values().iterator().next();
    }

    private Crate loadCrate(String id, ConfigurationSection s, Logger log) {
        String rawName = s.getString("display-name", id);
        Component name = Text.parse(rawName);

        // Without a key section, the key defaults to a glowing tripwire hook named from the raw
        // display name plus " <gray>Key".
        ItemStack key = s.isConfigurationSection("key")
                ? ItemBuilder.fromConfig(s.getConfigurationSection("key")).build()
                : ItemBuilder.of(Material.TRIPWIRE_HOOK).name(rawName + " <gray>Key").glow().build();

        // Without an icon section, the icon is a clone of the key, so the two stacks are separate
        // objects.
        ItemStack icon = s.isConfigurationSection("icon")
                ? ItemBuilder.fromConfig(s.getConfigurationSection("icon")).build()
                : key.clone();

        List<Reward> rewards = new ArrayList<>();
        ConfigurationSection rewardRoot = s.getConfigurationSection("rewards");
        if (rewardRoot != null) {
            for (String rewardId : rewardRoot.getKeys(false)) {
                ConfigurationSection r = rewardRoot.getConfigurationSection(rewardId);
                if (r == null) continue;
                Reward reward = loadReward(rewardId, r);
                if (reward != null) rewards.add(reward);
            }
        }
        // A crate with no rewards is still registered; it only triggers a warning.
        if (rewards.isEmpty()) log.warning("[crates] Crate '" + id + "' has no rewards.");

        return new Crate(
                id,
                name,
                AnimationType.parse(s.getString("animation"), AnimationType.ROULETTE),
                s.getString("permission", ""),
                s.getStringList("hologram.lines"),
                s.getDouble("hologram.height", 1.0),
                s.getBoolean("show-icon", true),
                particle(s.getString("particles"), id, log),
                key,
                icon,
                rewards);
    }

    private Reward loadReward(String id, ConfigurationSection r) {
        // A missing chance defaults to 1.0.
        double chance = r.getDouble("chance", 1.0);
        if (chance <= 0) return null; // a disabled reward is just removed from the pool

        // A missing or unknown rarity name falls back to fallbackRarity, e.g. "" or "mythic" when
        // no MYTHIC is defined.
        Rarity rarity = rarities.getOrDefault(
                r.getString("rarity", "").toUpperCase(Locale.ROOT), fallbackRarity);

        ItemStack display = r.isConfigurationSection("display")
                ? ItemBuilder.fromConfig(r.getConfigurationSection("display")).build()
                : new ItemStack(Material.CHEST);

        ItemMeta meta = display.getItemMeta();
        // Uses the display's custom name if set, otherwise a translatable component for the
        // material so each client shows its own localized name.
        Component name = (meta != null && meta.hasDisplayName())
                ? meta.displayName() : Component.translatable(display.getType().translationKey());

        List<ItemStack> items = new ArrayList<>();
        ConfigurationSection itemRoot = r.getConfigurationSection("items");
        if (itemRoot != null) {
            for (String key : itemRoot.getKeys(false)) {
                ConfigurationSection item = itemRoot.getConfigurationSection(key);
                // Each subsection becomes one item, and entries that aren't sections are skipped.
                if (item != null) items.add(ItemBuilder.fromConfig(item).build());
            }
        }

        return new Reward(
                id,
                rarity,
                chance,
                display,
                name,
                r.getBoolean("give-display-item", true),
                items,
                r.getStringList("commands"));
    }

    private static Particle particle(String name, String crateId, Logger log) {
        // A missing value or "NONE" in any case yields null, which CrateDisplays.particles treats
        // as no particles for the crate.
        if (name == null || name.equalsIgnoreCase("NONE")) return null;
        Particle particle = Fx.particle(name, null);
        // Warns only when the lookup fails and Compat.newerContent rejects the name; either way
        // the result may be null.
        if (particle == null && !Compat.newerContent(name)) {
            log.warning("[crates] Particle " + name + " on crate '" + crateId
                    + "' is unknown or needs extra data; use one like FLAME.");
        }
        return particle;
    }

    /** Parse a "#rrggbb" or "rrggbb" value, falling back to white. */
    static Color color(String hex) {
        if (hex == null) return Color.WHITE;
        // A '#' is prepended when absent, e.g. "ff8800" becomes "#ff8800", and an unparseable
        // value gives white.
        TextColor color = TextColor.fromHexString(hex.startsWith("#") ? hex : "#" + hex);
        return color == null ? Color.WHITE : Color.fromRGB(color.value());
    }

    // ---- lookups ---------------------------------------------------------

    Crate get(String id) {
        // Lower-cases the id to match the stored keys, so "Vote" finds "vote", and returns null
        // for a null id.
        return id == null ? null : crates.get(id.toLowerCase(Locale.ROOT));
    }

    Collection<Crate> crates() {
        // Returns the map's live values view, so it reflects a later reload.
        return crates.values();
    }

    List<String> ids() {
        // Returns an unmodifiable snapshot that a later reload won't change.
        return List.copyOf(crates.keySet());
    }
}
