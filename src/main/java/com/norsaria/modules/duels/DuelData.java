/*
 * Keeps the duel arenas and kits in memory and persists them to YAML. Arenas come from
 * duels-arenas.yml, preset kits from the module config's "kits" section, and player-saved kits
 * from duels-kits.yml, where items are stored as Base64 of Compat-serialized item arrays. Every
 * map is keyed by the lower-cased name from key, so lookups ignore case while the objects keep
 * their original names. reloadKits builds the team colour context and the own-inventory kit, then
 * the presets, then the saved kits, because a saved kit inherits rules and modes from a preset
 * with the same key. Saved kits shadow presets in both kit and kits.
 */
package com.norsaria.modules.duels;

import com.norsaria.compat.Compat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

final class DuelData {

    private final DuelsModule module;
    /**
     * Keyed by key(name), in the order the file lists them.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    private final Map<String, DuelKit> presets = new LinkedHashMap<>();
    /**
     * A saved kit may share a key with a preset, and then it overrides that preset.
     */
    private final Map<String, DuelKit> saved = new LinkedHashMap<>();
    private final File arenaFile;
    private final File kitFile;
    /**
     * Returned for the name "own" instead of any stored kit.
     */
    private DuelKit own;
    private DuelKit.Context context;

    DuelData(DuelsModule module) {
        this.module = module;
        arenaFile = module.dataFile("duels-arenas.yml");
        kitFile = module.dataFile("duels-kits.yml");
    }

    void load() {
        loadArenas();
        reloadKits();
    }

    private void loadArenas() {
        // Clearing first means arenas removed from the file disappear on reload.
        arenas.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(arenaFile);
        ConfigurationSection root = yaml.getConfigurationSection("arenas");
        // A file without an "arenas" section leaves the map empty.
        if (root == null) {
            return;
        }
        for (String name : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(name);
            if (s == null) {
                continue;
            }
            Arena arena = new Arena(name);
            // Locations are handed to Arena as raw strings, and parsing them is left to Arena.
            arena.spawn1(s.getString("spawn1"));
            arena.spawn2(s.getString("spawn2"));
            arena.spectate(s.getString("spectate"));
            arena.enabled(s.getBoolean("enabled", true));
            arena.region(1, s.getString("region.pos1"));
            arena.region(2, s.getString("region.pos2"));
            for (int side = 1; side <= 2; side++) {
                arena.goal(side, 1, s.getString("goal" + side + ".pos1"));
                arena.goal(side, 2, s.getString("goal" + side + ".pos2"));
                arena.gate(side, 1, s.getString("gate" + side + ".pos1"));
                arena.gate(side, 2, s.getString("gate" + side + ".pos2"));
                arena.bed(side, s.getString("bed" + side));
            }
            // void-y is set only when present, so an absent key keeps Arena's own value.
            if (s.contains("void-y")) {
                arena.voidY(s.getDouble("void-y"));
            }
            for (String mode : s.getStringList("modes")) {
                // Modes that DuelMode.parse does not recognise return null and are skipped.
                DuelMode parsed = DuelMode.parse(mode);
                if (parsed != null) {
                    arena.modes().add(parsed);
                }
            }
            for (String kit : s.getStringList("kits")) {
                // Kit ids are lower-cased to match the keys used for kit maps.
                arena.kits().add(kit.toLowerCase(Locale.ROOT));
            }
            arenas.put(key(name), arena);
        }
    }

    /**
     * The whole file is rewritten from memory. Setting a null raw value removes that key, so unset
     * positions are not written.
     */
    void saveArenas() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Arena arena : arenas.values()) {
            // The path uses the arena's original name, not the lower-cased key.
            String path = "arenas." + arena.name() + ".";
            yaml.set(path + "spawn1", arena.spawn1Raw());
            yaml.set(path + "spawn2", arena.spawn2Raw());
            yaml.set(path + "spectate", arena.spectateRaw());
            yaml.set(path + "enabled", arena.enabled());
            yaml.set(path + "region.pos1", arena.regionRaw(1));
            yaml.set(path + "region.pos2", arena.regionRaw(2));
            for (int side = 1; side <= 2; side++) {
                yaml.set(path + "goal" + side + ".pos1", arena.goalRaw(side, 1));
                yaml.set(path + "goal" + side + ".pos2", arena.goalRaw(side, 2));
                yaml.set(path + "gate" + side + ".pos1", arena.gateRaw(side, 1));
                yaml.set(path + "gate" + side + ".pos2", arena.gateRaw(side, 2));
                yaml.set(path + "bed" + side, arena.bedRaw(side));
            }
            yaml.set(path + "void-y", arena.voidYRaw());
            yaml.set(path + "modes", arena.modes().stream().map(Enum::name).toList());
            yaml.set(path + "kits", new ArrayList<>(arena.kits()));
        }
        save(yaml, arenaFile);
    }

    void reloadKits() {
        FileConfiguration config = module.config();
        String[] colors = {
                config.getString("teams.1.color", "RED").toUpperCase(Locale.ROOT),
                config.getString("teams.2.color", "BLUE").toUpperCase(Locale.ROOT)};
        // A missing or invalid hex value falls back to red for team 1 and blue for team 2.
        Color[] rgb = {rgb(config.getString("teams.1.rgb"), Color.RED), rgb(config.getString("teams.2.rgb"), Color.BLUE)};
        context = new DuelKit.Context(colors, rgb, module.goldenHeadKey());
        // The kit defaults are read with no parent rules and form the base layer for the
        // own-inventory kit and the presets.
        DuelKit.Rules defaults = DuelKit.Rules.read(config.getConfigurationSection("kit-defaults"), null);
        own = DuelKit.own(config.getString("messages.own-inventory-name", "<gold>Own inventory"),
                DuelKit.parseModes(config.getStringList("own-inventory.modes")),
                DuelKit.Rules.read(config.getConfigurationSection("own-inventory.rules"), defaults));

        presets.clear();
        ConfigurationSection root = config.getConfigurationSection("kits");
        // Turning off "preset-kits" skips the presets but still loads the saved kits below.
        if (root != null && config.getBoolean("preset-kits", true)) {
            for (String id : root.getKeys(false)) {
                ConfigurationSection s = root.getConfigurationSection(id);
                if (s == null || !s.getBoolean("enabled", true)) {
                    continue;
                }
                // Each kit is loaded inside its own try, so one bad entry is logged and the rest
                // still load.
                try {
                    presets.put(key(id), DuelKit.fromConfig(id, s, defaults, context));
                } catch (Exception e) {
                    module.plugin().getLogger().log(Level.WARNING, "Could not load preset duel kit '" + id + "'", e);
                }
            }
        }

        // Saved kits load after the presets because they look up a preset of the same key.
        saved.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(kitFile);
        root = yaml.getConfigurationSection("kits");
        if (root == null) {
            return;
        }
        for (String name : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(name);
            if (s == null) {
                continue;
            }
            try {
                ItemStack[] items = Compat.deserializeItems(Base64.getDecoder().decode(s.getString("items", "")));
                Material icon = Material.matchMaterial(s.getString("icon", "IRON_SWORD"));
                DuelKit preset = presets.get(key(name));
                // A saved "boxing" kit with no modes of its own takes the "boxing" preset's modes
                // and rules. Without such a preset it gets the defaults and CLASSIC.
                DuelKit.Rules base = preset != null ? preset.rules() : defaults;
                List<DuelMode> modes = s.contains("modes") ? DuelKit.parseModes(s.getStringList("modes"))
                        : preset != null ? preset.modes() : List.of(DuelMode.CLASSIC);
                saved.put(key(name), DuelKit.saved(name, s.getString("display-name", "<white>" + name),
                        icon == null ? Material.IRON_SWORD : icon, items,
                        DuelKit.parseEffects(s.getStringList("effects")), modes,
                        DuelKit.Rules.read(s.getConfigurationSection("rules"), base)));
            } catch (Exception e) {
                module.plugin().getLogger().log(Level.WARNING, "Could not load duel kit '" + name + "'", e);
            }
        }
    }

    /**
     * Returns fallback when DuelKit.hex yields null.
     */
    private static Color rgb(String hex, Color fallback) {
        Color color = DuelKit.hex(hex);
        return color == null ? fallback : color;
    }

    /**
     * Only saved kits are written; presets live in the module config.
     */
    void saveKits() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (DuelKit kit : saved.values()) {
            String path = "kits." + kit.id() + ".";
            yaml.set(path + "display-name", kit.displayName());
            yaml.set(path + "icon", kit.icon().name());
            yaml.set(path + "items", Base64.getEncoder().encodeToString(Compat.serializeItems(kit.contents())));
            yaml.set(path + "effects", DuelKit.effectStrings(kit.effects()));
            yaml.set(path + "modes", kit.modes().stream().map(Enum::name).toList());
            kit.rules().write(yaml.createSection(path + "rules"));
        }
        save(yaml, kitFile);
    }

    /**
     * A failed write is only logged, and the in-memory data stays as it was.
     */
    private void save(YamlConfiguration yaml, File file) {
        try {
            yaml.save(file);
        } catch (IOException e) {
            module.plugin().getLogger().log(Level.WARNING, "Could not save " + file.getName(), e);
        }
    }

    /**
     * Locale.ROOT keeps the lower-casing the same on every server locale, for example under
     * Turkish rules for "I".
     */
    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    DuelKit.Context context() {
        return context;
    }

    Arena arena(String name) {
        return arenas.get(key(name));
    }

    /**
     * Returns a sorted copy, so callers cannot reorder or change the map.
     */
    List<Arena> arenas() {
        List<Arena> list = new ArrayList<>(arenas.values());
        list.sort(Comparator.comparing(Arena::name, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * An existing arena with the same key is replaced, and the file is written at once.
     */
    Arena createArena(String name) {
        Arena arena = new Arena(name);
        arenas.put(key(name), arena);
        saveArenas();
        return arena;
    }

    /**
     * The file is rewritten even if no arena had that name.
     */
    void deleteArena(String name) {
        arenas.remove(key(name));
        saveArenas();
    }

    private boolean buildNeedsRegion() {
        return module.config().getBoolean("arenas.build-needs-region", true);
    }

    /** Whether the arena can host this kit. */
    boolean compatible(Arena arena, DuelKit kit) {
        return arena.compatible(kit, buildNeedsRegion());
    }

    /** The mode the arena uses for this kit. */
    DuelMode modeFor(Arena arena, DuelKit kit) {
        return arena.modeFor(kit, buildNeedsRegion());
    }

    /** A random available arena for this kit, or {@code null} if none is free. */
    Arena freeArena(DuelKit kit) {
        List<Arena> free = arenas.values().stream().filter(a -> a.available(kit, buildNeedsRegion())).toList();
        // Math.random() is below 1, so the index always falls inside the list.
        return free.isEmpty() ? null : free.get((int) (Math.random() * free.size()));
    }

    /** Whether any arena can host this kit at all. */
    boolean anyArenaFor(DuelKit kit) {
        return arenas.values().stream().anyMatch(a -> a.compatible(kit, buildNeedsRegion()));
    }

    DuelKit kit(String name) {
        if (name == null) {
            return null;
        }
        // "own" is checked first, so a saved or preset kit with that id can never be returned
        // here.
        if (name.equalsIgnoreCase("own")) {
            return own;
        }
        DuelKit kit = saved.get(key(name));
        return kit != null ? kit : presets.get(key(name));
    }

    DuelKit own() {
        return own;
    }

    /** Effective duel kits: presets first (replaced by saved overrides), then the other saved kits sorted by id. */
    List<DuelKit> kits() {
        List<DuelKit> list = new ArrayList<>();
        for (Map.Entry<String, DuelKit> entry : presets.entrySet()) {
            DuelKit override = saved.get(entry.getKey());
            list.add(override != null ? override : entry.getValue());
        }
        List<DuelKit> custom = new ArrayList<>();
        for (Map.Entry<String, DuelKit> entry : saved.entrySet()) {
            // Saved kits that override a preset were already placed in the preset loop above.
            if (!presets.containsKey(entry.getKey())) {
                custom.add(entry.getValue());
            }
        }
        custom.sort(Comparator.comparing(DuelKit::id, String.CASE_INSENSITIVE_ORDER));
        list.addAll(custom);
        return list;
    }

    DuelKit savedKit(String name) {
        return saved.get(key(name));
    }

    DuelKit presetKit(String name) {
        return presets.get(key(name));
    }

    void saveKit(DuelKit kit) {
        // An existing saved kit with the same key is replaced before the file is rewritten.
        saved.put(key(kit.id()), kit);
        saveKits();
    }

    boolean deleteKit(String name) {
        // The file is only rewritten when a saved kit was actually removed. Presets cannot be
        // deleted here.
        boolean removed = saved.remove(key(name)) != null;
        if (removed) {
            saveKits();
        }
        return removed;
    }
}
