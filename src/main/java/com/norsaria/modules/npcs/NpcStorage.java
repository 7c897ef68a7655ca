/*
 * Keeps NPC definitions in an insertion-ordered map keyed by lowercase id and mirrors them to one
 * YAML file under the "npcs" section. load rebuilds the map from the file. Each field gets a
 * default when its key is missing or cannot be parsed. save writes the whole map back as a new
 * document, so the file holds exactly what the map holds. The static helpers pose, entityType and
 * clampScale normalise raw config values for load, and get, add, remove, all and ids read or
 * change the map between loads and saves.
 */
package com.norsaria.modules.npcs;

import com.norsaria.util.Fx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The YAML-backed collection of NPCs. */
final class NpcStorage {
    private final File file;
    private final Logger log;
    /**
     * A LinkedHashMap keeps insertion order, so save writes NPCs, and ids lists them, in the order
     * they were loaded or added.
     */
    private final Map<String, Npc> npcs = new LinkedHashMap<>();

    NpcStorage(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    void load() {
        // Cleared first so NPCs deleted from the file do not survive a reload; when the "npcs"
        // section is missing the store simply ends up empty.
        npcs.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("npcs");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            // An entry needs both its own section and a location string; otherwise it is skipped
            // without any warning.
            if (s == null || s.getString("location") == null) continue;
            try {
                // Keys are lowercased, so "Guard" and "guard" collide and the later entry replaces
                // the earlier one; the warnings below still quote the key as written.
                Npc npc = new Npc(id.toLowerCase(Locale.ROOT), s.getString("location"));
                npc.skin = s.getString("skin", "");
                npc.lines = new ArrayList<>(s.getStringList("lines"));
                npc.pose = pose(s.getString("pose"));
                npc.lookClose = s.getBoolean("look-close", true);
                Npc.Effect effect = Npc.Effect.parse(s.getString("effect"));
                // A missing or unknown effect becomes NONE rather than null, since save calls
                // name() on it.
                npc.effect = effect == null ? Npc.Effect.NONE : effect;
                npc.particle = Fx.particle(s.getString("particle"), Particle.END_ROD);
                npc.actions = new ArrayList<>(s.getStringList("actions"));
                npc.crate = s.getString("crate", "");
                npc.type = entityType(s.getString("type"));
                // Out-of-range scales are clamped rather than rejected.
                npc.scale = clampScale(s.getDouble("scale", 1.0D));
                Npc.Animation animation = Npc.Animation.parse(s.getString("animation"));
                npc.animation = animation == null ? Npc.Animation.NONE : animation;
                ConfigurationSection eq = s.getConfigurationSection("equipment");
                if (eq != null) {
                    for (String slot : eq.getKeys(false)) {
                        try {
                            // The slot key must match the enum constant exactly, because valueOf
                            // is case-sensitive; the value is Base64 of the item's serialized
                            // bytes, the same form save writes.
                            npc.equipment.put(org.bukkit.inventory.EquipmentSlot.valueOf(slot), org.bukkit.inventory.ItemStack.deserializeBytes(
                                    java.util.Base64.getDecoder().decode(eq.getString(slot))));
                        } catch (Exception bad) {
                            // A bad slot only drops that one item; the NPC itself still loads.
                            log.warning("[npcs] Bad equipment " + slot + " on NPC '" + id + "': " + bad.getMessage());
                        }
                    }
                }
                npcs.put(npc.id, npc);
            } catch (Exception e) {
                // Any other failure while building the NPC drops that entry and moves on to the
                // next id.
                log.warning("[npcs] Could not load NPC '" + id + "': " + e.getMessage());
            }
        }
    }

    void save() {
        // Built from empty rather than from the loaded file, so any keys this method does not
        // write are lost on save.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Npc npc : npcs.values()) {
            String p = "npcs." + npc.id + ".";
            yaml.set(p + "location", npc.locationRaw());
            yaml.set(p + "skin", npc.skin);
            yaml.set(p + "lines", npc.lines);
            yaml.set(p + "pose", npc.pose.name());
            yaml.set(p + "look-close", npc.lookClose);
            yaml.set(p + "effect", npc.effect.name());
            yaml.set(p + "particle", npc.particle.name());
            yaml.set(p + "crate", npc.crate);
            yaml.set(p + "actions", npc.actions);
            yaml.set(p + "type", npc.typeName());
            yaml.set(p + "scale", npc.scale);
            yaml.set(p + "animation", npc.animation.name());
            npc.equipment.forEach((slot, item) -> {
                // Null or air items are left out, so those slots load back as having no equipment.
                if (item != null && !item.getType().isAir())
                    yaml.set(p + "equipment." + slot.name(), java.util.Base64.getEncoder().encodeToString(item.serializeAsBytes()));
            });
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory map is unchanged.
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }

    /**
     * Null, or a name that matches no Pose constant case-insensitively, yields STANDING.
     */
    static org.bukkit.entity.Pose pose(String name) {
        if (name == null) return org.bukkit.entity.Pose.STANDING;
        try {
            return org.bukkit.entity.Pose.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return org.bukkit.entity.Pose.STANDING;
        }
    }

    /** Resolves a configurable display entity type; invalid/unspawnable values fall back to a Mannequin. */
    static org.bukkit.entity.EntityType entityType(String name) {
        // Returns null for a missing name, for PLAYER_BODY in any case, for an unknown name, and
        // for a type that is not alive, not spawnable, or is PLAYER. For example, "zombie" gives
        // ZOMBIE and "arrow" gives null.
        if (name == null || name.equalsIgnoreCase(PLAYER_BODY)) return null;
        try {
            org.bukkit.entity.EntityType type = org.bukkit.entity.EntityType.valueOf(name.toUpperCase(Locale.ROOT));
            return type.isAlive() && type.isSpawnable() && type != org.bukkit.entity.EntityType.PLAYER ? type : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Bounds are inclusive: a stored 12 becomes 8.0 and 0 becomes 0.1.
     */
    static double clampScale(double scale) {
        return Math.max(0.1D, Math.min(8.0D, scale));
    }

    /** Shared config value selecting the player-style Mannequin model. */
    static final String PLAYER_BODY = "MANNEQUIN";

    Npc get(String id) {
        // Lowercases the argument to match the keys load creates; a null id gives null instead of
        // throwing.
        return id == null ? null : npcs.get(id.toLowerCase(Locale.ROOT));
    }

    Collection<Npc> all() {
        // This is the map's live values view, so it reflects later add and remove calls.
        return npcs.values();
    }

    List<String> ids() {
        // An unmodifiable copy, so callers can change the store while iterating the result.
        return List.copyOf(npcs.keySet());
    }

    void add(Npc npc) {
        // Stored under npc.id exactly as given, replacing any NPC already under that key.
        npcs.put(npc.id, npc);
    }

    Npc remove(String id) {
        // Returns the removed NPC, or null if no NPC had that id; the file only changes on the
        // next save.
        return npcs.remove(id.toLowerCase(Locale.ROOT));
    }
}
