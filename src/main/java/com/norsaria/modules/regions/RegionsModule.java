package com.norsaria.modules.regions;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * Protected cuboid regions with per-region flags, templates and a selection
 * wand, managed through the /region command and a GUI.
 *
 * <p>{@link #isAllowed}, {@link #regionsAt}, {@link #regionsIn} and
 * {@link #region} are the public queries for other modules.
 *
 * <p>Persistence: regions live in {@code regions.yml} in the module's data
 * folder, loaded at enable, saved asynchronously on every change and once
 * more synchronously on disable.
 */
public final class RegionsModule extends com.norsaria.module.Module implements Listener {

    static final String PERM_ADMIN = "core.regions.admin";
    /**
     * Default FALSE means even ops lack this node unless it is granted explicitly.
     */
    static final String PERM_BYPASS = "core.regions.bypass";

    private final RegionManager manager = new RegionManager();
    /**
     * Last deny-message time per player in epoch millis. Entries are removed on quit and cleared
     * on disable.
     */
    private final Map<UUID, Long> lastDenied = new HashMap<>();

    private RegionStorage storage;
    private Selections selections;
    private MovementListener movement;
    private RegionsMenu menu;
    /**
     * Empty until loadSettings runs during enable.
     */
    private Set<Material> interactBlocks = EnumSet.noneOf(Material.class);
    private Set<Material> containerBlocks = EnumSet.noneOf(Material.class);
    private Set<CreatureSpawnEvent.SpawnReason> spawnReasons = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
    /**
     * Null until loadSettings runs; validateName needs it set.
     */
    private Pattern namePattern;

    public RegionsModule(NorsaRia plugin) {
        super(plugin, "regions");
    }

    @Override public String displayName() { return "Regions"; }

    @Override public String description() {
        return "Protected areas with flags, templates and a selection wand";
    }

    @Override public Material icon() { return Material.SHIELD; }

    @Override
    protected void onEnable() {
        // The admin node is granted through core.admin; no-op when already registered.
        permission(PERM_ADMIN, PermissionDefault.OP, true);
        permission(PERM_BYPASS, PermissionDefault.FALSE, false);

        loadSettings();

        storage = new RegionStorage(plugin, dataFile("regions.yml"));
        // Storage fills the manager's maps directly; rebuild must follow so the index reflects the
        // loaded regions before any listener queries it.
        storage.load(manager.regionMap(), manager.globalMap());
        manager.rebuild();

        selections = new Selections(this);
        movement = new MovementListener(this, manager);
        menu = new RegionsMenu(this);
        listen(this);
        listen(selections);
        listen(movement);
        listen(new ProtectionListener(this, manager));

        RegionsCommand handler = new RegionsCommand(this);
        command("region").aliases("rg", "regions").permission(PERM_ADMIN)
                .description("Create and manage protected regions")
                .executor(handler::execute).completer(handler::complete).register();

        // The selection visual interval never drops below 2 ticks.
        timer(selections::tick, 5L, Math.max(2, config().getInt("visual.interval-ticks", 10)));
        // Runs after the index is rebuilt and the movement listener is registered, so refreshAll
        // sees the loaded regions.
        movement.refreshAll();
    }

    @Override
    protected void onDisable() {
        // Final synchronous save of the current regions.
        if (storage != null) {
            // Storage is null when enable failed before it was created.
            storage.saveSync(manager.all(), manager.globals());
        }
        if (menu != null) {
            menu.closeAll();
        }
        if (selections != null) {
            selections.clear();
        }
        if (movement != null) {
            movement.clear();
        }
        lastDenied.clear();
    }

    /** Registers a permission; no-op when it is already registered. */
    private static void permission(String name, PermissionDefault def, boolean adminChild) {
        // When the node already exists nothing is changed, including its core.admin parent.
        if (Bukkit.getPluginManager().getPermission(name) != null) {
            return;
        }
        Permission permission = new Permission(name, def);
        Bukkit.getPluginManager().addPermission(permission);
        if (adminChild) {
            permission.addParent("core.admin", true);
        }
    }

    private void loadSettings() {
        manager.maxChunksPerRegion(config().getInt("performance.max-indexed-chunks-per-region", 4096));
        interactBlocks = materials("protection.interact-blocks");
        containerBlocks = materials("protection.container-blocks");

        // Unknown spawn-reason names are skipped; the warning is left out for
        // names that Compat marks as newer content.
        Set<CreatureSpawnEvent.SpawnReason> reasons = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        for (String name : config().getStringList("protection.mob-spawn-reasons")) {
            try {
                // Locale.ROOT keeps the upper-casing independent of the server's default locale.
                reasons.add(CreatureSpawnEvent.SpawnReason.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                if (!Compat.newerContent(name)) {
                    plugin.getLogger().warning("[regions] Unknown spawn reason in protection.mob-spawn-reasons: " + name);
                }
            }
        }
        // The new set is built locally and assigned once, so a reload swaps the whole set in one
        // step.
        spawnReasons = reasons;

        String pattern = config().getString("name-pattern", "^[A-Za-z0-9_-]{1,32}$");
        try {
            namePattern = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            plugin.getLogger().warning("[regions] Invalid name-pattern, using the default.");
            // The fallback is the same as the built-in default pattern.
            namePattern = Pattern.compile("^[A-Za-z0-9_-]{1,32}$");
        }
    }

    /** Parses a material list with {@code #minecraft:tag} support. */
    private Set<Material> materials(String path) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String entry : config().getStringList(path)) {
            // Entries starting with # are read as block tags, e.g. "#minecraft:logs", and never
            // also tried as a material name.
            if (entry.startsWith("#")) {
                // Tags live under the "blocks" registry. A tag that does not
                // exist on this server is skipped with the shared newer-content
                // treatment.
                NamespacedKey key = NamespacedKey.fromString(
                        entry.substring(1).toLowerCase(Locale.ROOT));
                Tag<Material> tag = key == null ? null
                        : Bukkit.getTag("blocks", key, Material.class);
                if (tag != null) {
                    set.addAll(tag.getValues());
                } else if (!Compat.newerContent(entry)) {
                    plugin.getLogger().warning("[regions] Unknown block tag in " + path + ": " + entry);
                }
                continue;
            }
            Material material = Material.matchMaterial(entry);
            // Materials that are not blocks are rejected and warned about like unknown names.
            if (material != null && material.isBlock()) {
                set.add(material);
            } else if (!Compat.newerContent(entry)) {
                plugin.getLogger().warning("[regions] Unknown block in " + path + ": " + entry);
            }
        }
        return set;
    }

    /**
     * Boolean flag decision, including the player's bypass when a player is
     * given. Non-boolean and unknown flag keys always allow.
     */
    public boolean isAllowed(Location location, String flag, Player player) {
        RegionFlag parsed = RegionFlag.byKey(flag);
        // Unknown keys and text flags always return true, so a misspelled flag key from another
        // module reads as allowed.
        if (parsed == null || parsed.isText()) {
            return true;
        }
        return allowed(location, parsed, player);
    }

    /** All regions containing the location. */
    public List<Region> regionsAt(Location location) {
        return manager.at(location);
    }

    /** Regions whose 2D footprint overlaps the given X/Z bounds. */
    public List<Region> regionsIn(String world, int minX, int minZ, int maxX, int maxZ) {
        List<Region> found = new ArrayList<>();
        for (Region region : manager.all()) {
            // Bounds are inclusive on both sides, so a region that merely touches the given edge
            // counts as overlapping.
            if (region.worldName().equals(world)
                    && region.minX() <= maxX && region.maxX() >= minX
                    && region.minZ() <= maxZ && region.maxZ() >= minZ) {
                found.add(region);
            }
        }
        return found;
    }

    public Region region(String name) {
        // Null when no region has that name; validateName relies on this.
        return manager.get(name);
    }

    // ----- module internals (listeners, menu and command) ----------------

    /** Effective protection: bypass players always pass bypassable flags. */
    boolean allowed(Location location, RegionFlag flag, Player player) {
        // A null player, or a flag that is not bypassable, skips the bypass check and goes
        // straight to the region test.
        if (player != null && flag.bypassable() && canBypass(player)) {
            return true;
        }
        return manager.test(location, flag);
    }

    boolean canBypass(Player player) {
        if (player.hasPermission(PERM_BYPASS)) {
            return true;
        }
        // Off by default: ops in creative may bypass when enabled.
        return config().getBoolean("bypass.ops-in-creative", false)
                && player.isOp() && player.getGameMode() == GameMode.CREATIVE;
    }

    /** Chat/actionbar deny message with a per-player cooldown. */
    void notifyDenied(Player player, RegionFlag flag) {
        // The cooldown stamp below is stored only when a message is actually shown, so a flag with
        // an empty message never starts the cooldown. With the default 1000 ms, denials at 0 and
        // 1000 ms are shown and one at 600 ms is not.
        long now = System.currentTimeMillis();
        Long last = lastDenied.get(player.getUniqueId());
        long cooldown = config().getLong("protection.deny-message-cooldown-ms", 1000L);
        if (last != null && now - last < cooldown) {
            return;
        }
        String message = config().getString("messages.denied." + flag.key());
        if (message == null) {
            // When the default message is also empty, the denial is silent and no sound plays.
            message = config().getString("messages.denied.default", "");
        }
        if (message == null || message.isEmpty()) {
            return;
        }
        lastDenied.put(player.getUniqueId(), now);
        // Any value other than "chat" selects the action bar.
        if (config().getString("protection.deny-message-display", "actionbar")
                .equalsIgnoreCase("chat")) {
            Text.send(player, message, Text.ph("flag", flag.key()));
        } else {
            Text.actionBar(player, message, Text.ph("flag", flag.key()));
        }
        sound(player, "denied");
    }

    Set<Material> interactBlocks() { return interactBlocks; }
    Set<Material> containerBlocks() { return containerBlocks; }
    Set<CreatureSpawnEvent.SpawnReason> spawnReasons() { return spawnReasons; }
    RegionManager manager() { return manager; }
    Selections selections() { return selections; }
    RegionsMenu menu() { return menu; }
    MovementListener movement() { return movement; }

    /** Rebuilds the index and persists (async). */
    void changed(boolean geometry) {
        // The index is rebuilt before the movement refresh and the save, so both see the new
        // state. Movement is only refreshed when bounds changed.
        manager.rebuild();
        if (geometry) {
            movement.refreshAll();
        }
        storage.saveAsync(manager.all(), manager.globals());
    }

    /**
     * Name validation. Returns null for a valid, free name, otherwise a
     * message key.
     */
    String validateName(String name) {
        // Any name starting with "__" is rejected before the pattern is checked, so no region name
        // can look like the __global__ label built in label().
        if (name.startsWith("__") || !namePattern.matcher(name).matches()) {
            return "invalid-name";
        }
        if (manager.get(name) != null) {
            return "already-exists";
        }
        return null;
    }

    // ----- templates ------------------------------------------------------

    List<String> templates() {
        ConfigurationSection section = config().getConfigurationSection("templates");
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    /**
     * The named template section (case-insensitive), or null for unknown
     * names.
     */
    ConfigurationSection template(String name) {
        ConfigurationSection section = config().getConfigurationSection("templates");
        if (section == null || name == null) {
            return null;
        }
        // If template keys differ only by case, the first one in key order wins.
        for (String key : section.getKeys(false)) {
            if (key.equalsIgnoreCase(name)) {
                return section.getConfigurationSection(key);
            }
        }
        return null;
    }

    /** Applies a template's priority and flags to a region. */
    void applyTemplate(Region region, ConfigurationSection template) {
        // Without a priority key the region keeps its current priority.
        if (template.contains("priority")) {
            region.priority(template.getInt("priority"));
        }
        ConfigurationSection flags = template.getConfigurationSection("flags");
        if (flags == null) {
            return;
        }
        for (String key : flags.getKeys(false)) {
            RegionFlag flag = RegionFlag.byKey(key);
            if (flag == null) {
                plugin.getLogger().warning("[regions] Unknown flag '" + key
                        + "' in template " + template.getName());
                continue;
            }
            String value = flags.getString(key);
            if (flag.isText()) {
                // An empty text value clears the flag. An unrecognised allow/deny value is skipped
                // without a warning, unlike an unknown flag key.
                region.flag(flag, value == null || value.isEmpty() ? null : value);
            } else {
                Boolean state = parseState(value);
                if (state != null) {
                    region.flag(flag, state ? "allow" : "deny");
                }
            }
        }
    }

    /**
     * Returns null for anything outside the listed words, so callers can tell "not a state" apart
     * from deny.
     */
    static Boolean parseState(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "allow", "true", "yes", "on" -> Boolean.TRUE;
            case "deny", "false", "no", "off" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Teleport destination: centre X/Z of a cuboid (highest block + 1 at that
     * column, clamped into the cuboid) or the world spawn for global entries.
     * Null when the world is not loaded.
     */
    Location teleportLocation(Region region) {
        World world = region.world();
        if (world == null) {
            return null;
        }
        if (region.isGlobal()) {
            return world.getSpawnLocation();
        }
        // floorDiv rounds toward negative infinity on negative coordinates: minX -5, maxX 0 gives
        // -3, where plain division would give -2. For 10..20 it gives 15, and the +0.5 below puts
        // the player at 15.5, the block centre.
        int x = Math.floorDiv(region.minX() + region.maxX(), 2);
        int z = Math.floorDiv(region.minZ() + region.maxZ(), 2);
        int y = world.getHighestBlockYAt(x, z) + 1;
        // For a cuboid spanning Y 40..80, a column topping out at 120 yields 80, and one whose
        // highest block is 20 yields 40.
        y = Math.max(region.minY(), Math.min(region.maxY(), y)); // keep Y within the cuboid's height
        Location location = new Location(world, x + 0.5, y, z + 0.5);
        // A fixed yaw makes every arrival face the same direction.
        location.setYaw(0f);
        return location;
    }

    /**
     * Sets one flag and persists (the global entry is registered on demand).
     */
    void setFlag(Region region, RegionFlag flag, String value) {
        if (region.isGlobal()) {
            // The global entry for a world is registered only the first time it gets a flag; an
            // existing entry is never replaced.
            manager.globalMap().putIfAbsent(region.worldName(), region);
        }
        region.flag(flag, value);
        // Flags do not change geometry, so movement is not refreshed.
        changed(false);
    }

    /** Message key when a flag text value is unusable, null otherwise. */
    String validateText(RegionFlag flag, String input) {
        if (input == null || input.isBlank()) {
            return "invalid-text";
        }
        // Length is counted in chars after the blank check, default 256.
        if (input.length() > config().getInt("format.max-text-length", 256)) {
            return "text-too-long";
        }
        // The input is trimmed and blank input was rejected above, so the first token is never
        // empty. Only that first token must be a known sound key.
        if ((flag == RegionFlag.GREETING_SOUND || flag == RegionFlag.FAREWELL_SOUND)
                && Fx.key(input.trim().split("\\s+")[0]) == null) {
            return "invalid-sound";
        }
        return null;
    }

    /** Teleport (with the configured warmup) to a region. */
    void teleport(Player player, Region region) {
        Location location = teleportLocation(region);
        if (location == null) {
            msg(player, "world-missing", Text.ph("region", label(region)), Text.ph("world", region.worldName()));
            sound(player, "error");
            return;
        }
        msg(player, "teleporting", Text.ph("region", label(region)));
        // Warmup defaults to 0. The sound plays only if the teleport succeeded and the player is
        // still online.
        plugin.teleports().teleport(player, location,
                config().getInt("teleport-warmup", 0),
                ok -> { if (ok && player.isOnline()) { sound(player, "teleport"); } });
    }

    /**
     * Detail view of one region (or the global entry): header, geometry or
     * global line, every set flag with its value, then the action hints.
     */
    void sendInfo(CommandSender to, Region region) {
        // The placeholders are resolved once and shared by every line of the view.
        TagResolver[] ph = menu.placeholders(region);
        Text.sendPlain(to, raw("info-header"), ph);
        if (region.isGlobal()) {
            Text.sendPlain(to, raw("info-global"), ph);
        } else {
            for (String key : List.of("info-world", "info-bounds", "info-size", "info-priority")) {
                Text.sendPlain(to, raw(key), ph);
            }
        }
        if (region.flags().isEmpty()) {
            Text.sendPlain(to, raw("info-no-flags"), ph);
        } else {
            Text.sendPlain(to, raw("info-flags-header"), ph);
            for (RegionFlag flag : region.flags().keySet()) {
                Text.sendPlain(to, raw("info-flag-line"), Text.ph("flag", flag.key()),
                        Text.ph("value", valueDisplay(region, flag)));
            }
        }
        // Action hints go to players only.
        String actions = raw(region.isGlobal() ? "info-actions-global" : "info-actions")
                .replace("%region%", region.name()).replace("%world%", region.worldName());
        if (to instanceof Player) {
            Text.sendPlain(to, actions, ph);
        }
    }

    /** A flag's colored, truncated value display. */
    Component valueDisplay(Region region, RegionFlag flag) {
        String value = region.flag(flag);
        if (value == null) {
            return Text.parse(config().getString("format.unset", "<dark_gray>unset"));
        }
        if (!flag.isText()) {
            // Any stored value other than "allow" is displayed as deny.
            return Text.parse(config().getString(
                    value.equals("allow") ? "format.allow" : "format.deny",
                    value.equals("allow") ? "<green>allow" : "<red>deny"));
        }
        int max = config().getInt("format.text-max-length", 28);
        // With the default 28, a 40-character value shows its first 28 chars plus an ellipsis.
        // Length counts UTF-16 chars.
        String shown = value.length() > max ? value.substring(0, max) + "…" : value;
        return Text.parse(config().getString("format.text", "<white>\"<text>\""),
                Text.ph("text", shown));
    }

    /** Display name of a region for messages (globals read by world). */
    String label(Region region) {
        return region.isGlobal() ? "__global__ (" + region.worldName() + ")" : region.name();
    }

    /** Plays a configured sounds.* entry. */
    void sound(Player player, String key) {
        ConfigurationSection section = config().getConfigurationSection("sounds." + key);
        if (section == null) {
            return;
        }
        Fx.sound(player, section.getString("sound"),
                (float) section.getDouble("volume", 1.0),
                (float) section.getDouble("pitch", 1.0));
    }

    /** Parses an #rrggbb config value into a color. */
    Color color(String path, int fallback) {
        String hex = config().getString(path);
        if (hex != null) {
            try {
                // A leading # is stripped and the hex parsed, so "#ff8800" gives 0xFF8800. The
                // mask keeps only the low 24 bits ("12ff8800" also gives 0xFF8800). Text outside
                // int range throws and falls back.
                return Color.fromRGB(Integer.parseInt(hex.replace("#", ""), 16) & 0xffffff);
            } catch (NumberFormatException ignored) {
                // Unparseable overrides fall back to the built-in color.
            }
        }
        return Color.fromRGB(fallback);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the cooldown entry so the map does not keep players who have left.
        lastDenied.remove(event.getPlayer().getUniqueId());
    }
}
