/*
 * Captures a player's inventory, experience, vitals, location, game mode, potion effects and
 * flight flag, and puts them back later. capture reads these from a live player, storing the
 * inventory as Base64 text of serialized items and the location as a string. serialize and
 * deserialize carry the same fields through YAML text, along with the mutable restoreItems flag.
 * restore calls applyState to rewrite items and stats, then teleports to the saved location or a
 * fallback spawn.
 */
package com.norsaria.modules.duels;

import com.norsaria.compat.Compat;
import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * A record of a player's pre-duel state: inventory contents,
 * experience, health, food, location, gamemode and potion effects.
 */
final class Snapshot {

    /**
     * Package-visible and not written by serialize, so deserialize must be given it as an
     * argument.
     */
    final UUID uuid;
    private final String inventory;
    private final int level;
    private final float exp;
    private final double health;
    private final int food;
    private final float saturation;
    private final String location;
    private final GameMode gameMode;
    private final List<PotionEffect> effects;
    private final boolean allowFlight;

    /** Whether inventory items should be put back. */
    boolean restoreItems = true;

    private Snapshot(UUID uuid, String inventory, int level, float exp, double health,
                     int food, float saturation, String location, GameMode gameMode,
                     List<PotionEffect> effects, boolean allowFlight) {
        this.uuid = uuid;
        this.inventory = inventory;
        this.level = level;
        this.exp = exp;
        this.health = health;
        this.food = food;
        this.saturation = saturation;
        this.location = location;
        this.gameMode = gameMode;
        this.effects = effects;
        this.allowFlight = allowFlight;
    }

    static Snapshot capture(Player player) {
        String inventory = Base64.getEncoder()
                .encodeToString(Compat.serializeItems(player.getInventory().getContents()));
        // The effects collection is copied into a new list, so later changes to the player's
        // effects do not alter the snapshot.
        return new Snapshot(player.getUniqueId(), inventory,
                player.getLevel(), player.getExp(), player.getHealth(),
                player.getFoodLevel(), player.getSaturation(),
                Locations.serialize(player.getLocation()), player.getGameMode(),
                new ArrayList<>(player.getActivePotionEffects()),
                player.getAllowFlight());
    }

    Location location() {
        Location parsed = Locations.parse(location);
        // If the stored string does not parse, the spawn of the first loaded world is used, so
        // restore always has a target.
        return parsed != null ? parsed : Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    ItemStack[] items() {
        // With no stored items this returns an array of 41 nulls rather than null, so callers can
        // iterate it directly.
        if (inventory == null || inventory.isEmpty()) return new ItemStack[41];
        return Compat.deserializeItems(Base64.getDecoder().decode(inventory));
    }

    void applyState(Player player) {
        if (restoreItems) {
            // The cursor and crafting grid are cleared before closeInventory, so nothing held
            // there is handed back and mixed into the restored contents.
            player.setItemOnCursor(null);
            if (Compat.topInventory(player).getType() == InventoryType.CRAFTING) {
                Compat.topInventory(player).clear();
            }
        }
        player.closeInventory();
        if (Compat.topInventory(player).getType() == InventoryType.CRAFTING && restoreItems) {
            Compat.topInventory(player).clear();
        }
        if (restoreItems && inventory != null && !inventory.isEmpty()) {
            ItemStack[] contents = Compat.deserializeItems(Base64.getDecoder().decode(inventory));
            player.getInventory().setContents(contents);
        }
        // Runs even when restoreItems is false, so the cursor is always empty after applyState.
        player.setItemOnCursor(null);
        player.setLevel(level);
        player.setExp(exp);
        AttributeInstance maxHealth = Compat.maxHealth(player);
        // Health is clamped between 0.5 and the current max, or 20 when the attribute is missing:
        // a stored 0 becomes 0.5 so the player is not restored dead, and a stored 30 with max 20
        // becomes 20.
        player.setHealth(Math.max(0.5, Math.min(health, maxHealth == null ? 20.0 : maxHealth.getValue())));
        player.setFoodLevel(food);
        player.setSaturation(saturation);
        player.setFireTicks(0);
        player.setFallDistance(0);
        // Every current effect is removed before the saved ones are added, so effects gained in
        // between do not remain.
        player.getActivePotionEffects().forEach(e -> player.removePotionEffect(e.getType()));
        player.addPotionEffects(effects);
        player.setGameMode(gameMode);
        // Applied after setGameMode so the mode change cannot reset it, and only for survival and
        // adventure.
        if (allowFlight && (gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE)) {
            player.setAllowFlight(true);
        }
        player.updateInventory();
    }

    void restore(Player player, boolean sync) {
        // State is applied before the teleport; sync chooses teleport, otherwise teleportAsync is
        // used and the move may finish later.
        applyState(player);
        Location target = location();
        if (sync) player.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
        else player.teleportAsync(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    // ---- Persistence -------------------------------------------------------

    String serialize() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("inventory", inventory);
        yaml.set("level", level);
        // Floats are stored as doubles because deserialize reads them with getDouble and casts
        // back to float.
        yaml.set("exp", (double) exp);
        yaml.set("health", health);
        yaml.set("food", food);
        yaml.set("saturation", (double) saturation);
        yaml.set("location", location);
        yaml.set("gamemode", gameMode.name());
        yaml.set("effects", effects);
        yaml.set("allow-flight", allowFlight);
        yaml.set("restore-items", restoreItems);
        return yaml.saveToString();
    }

    static Snapshot deserialize(UUID uuid, String data) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(data);
        List<PotionEffect> effects = new ArrayList<>();
        // Only entries that load back as PotionEffect objects are kept; a missing list gives no
        // effects.
        for (Object o : yaml.getList("effects", List.of())) {
            if (o instanceof PotionEffect pe) effects.add(pe);
        }
        GameMode gameMode;
        try {
            // A missing or unknown mode name falls back to SURVIVAL instead of failing the load.
            gameMode = GameMode.valueOf(yaml.getString("gamemode", "SURVIVAL"));
        } catch (IllegalArgumentException e) {
            gameMode = GameMode.SURVIVAL;
        }
        // Missing keys take defaults: an empty inventory, which restores no items, level and exp
        // 0, health 20, food 20, saturation 5, flight off; a missing location stays null, so
        // location() uses the spawn.
        Snapshot snapshot = new Snapshot(uuid,
                yaml.getString("inventory", ""),
                yaml.getInt("level"),
                (float) yaml.getDouble("exp"),
                yaml.getDouble("health", 20),
                yaml.getInt("food", 20),
                (float) yaml.getDouble("saturation", 5),
                yaml.getString("location"),
                gameMode,
                effects,
                yaml.getBoolean("allow-flight"));
        // Defaults to true, so data without the key still restores items.
        snapshot.restoreItems = yaml.getBoolean("restore-items", true);
        return snapshot;
    }
}
