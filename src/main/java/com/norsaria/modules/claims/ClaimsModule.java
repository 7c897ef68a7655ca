/*
 * Runs the land-claims feature. On enable it registers its permissions and reads the config into
 * cached sets and flag defaults. It then loads stored claims and player records into the shared
 * ClaimManager and builds the subsystem objects, each of which gets this module. Last, it
 * registers listeners and commands and starts three repeating timers: border visuals, per-minute
 * claim-block accrual, and an expiry sweep. The authorization methods (can, flag, entryBlocked,
 * isAllowed) combine bypass permissions, ownership, admin claims, trust levels and flag overrides,
 * and the static claimAt lookup goes through the volatile active field. Player records are created
 * lazily by data() and saved on join, quit, accrual and disable, and placeholders are registered
 * by reflection into an optional scoreboard class.
 */
package com.norsaria.modules.claims;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * Claims module: player land claims paid for with accrued claim blocks, per-claim trust levels, flags and grief
 * protection. Other modules can use the static {@link #claimAt} lookup and the {@link #canBuild}/{@link #isAllowed}
 * checks.
 */
public final class ClaimsModule extends com.norsaria.module.Module implements Listener {

    /**
     * Registered with default TRUE; accrue() only awards claim blocks to players who hold it.
     */
    static final String PERM_USE = "core.claims";
    /**
     * Registered with default OP and as a child of core.admin. Needed for the ignore setting, for
     * admin-claim access and for admin mode to count.
     */
    static final String PERM_ADMIN = "core.claims.admin";
    /**
     * Registered with default FALSE; holding it makes bypassing() true whatever the ignore setting
     * says.
     */
    static final String PERM_BYPASS = "core.claims.bypass";
    static final String PERM_TELEPORT = "core.claims.teleport";
    /** Higher claim-limit permissions are read as {@code core.claims.limit.<n>} or {@code core.claims.limit.unlimited}. */
    static final String LIMIT_PREFIX = "core.claims.limit.";
    /** Per-player setting that lets admins ignore claim protection. */
    static final String IGNORE_SETTING = "claims.ignore";

    /**
     * The in-memory index of claims and player records; every lookup in this class and in the
     * subsystems reads it.
     */
    private final ClaimManager manager = new ClaimManager();
    /**
     * Time in epoch millis of the last denial message shown to each player, read by the cooldown
     * in notifyDenied and dropped on quit.
     */
    private final Map<UUID, Long> lastDenied = new HashMap<>();
    /**
     * Players who toggled admin mode. Membership alone is not enough: adminMode() also checks
     * PERM_ADMIN on every call.
     */
    private final Set<UUID> adminMode = new HashSet<>();

    /**
     * The subsystem objects are created in onEnable and stay null until then, which is why
     * onDisable null-checks them.
     */
    private ClaimStorage storage;
    private ClaimVisuals visuals;
    private ClaimService service;
    private ClaimsMenu menu;
    private ClaimTool tool;
    private ClaimMovement movement;
    /**
     * Set only after every placeholder key registered without a reflection error;
     * unregisterPlaceholders does nothing while it is false.
     */
    private boolean placeholdersRegistered;

    /**
     * World names stored lower-cased with Locale.ROOT, so worldDisabled compares them
     * case-insensitively.
     */
    private Set<String> disabledWorlds = Set.of();
    /**
     * Flags whose per-claim override is honored; for any flag not in this set, flag() returns the
     * configured default.
     */
    private Set<ClaimFlag> editableFlags = EnumSet.noneOf(ClaimFlag.class);
    /**
     * Filled by loadSettings with built-in defaults, then overridden from flags.defaults. Flags
     * missing here read as false.
     */
    private final Map<ClaimFlag, Boolean> flagDefaults = new EnumMap<>(ClaimFlag.class);
    private Set<Material> accessBlocks = EnumSet.noneOf(Material.class);
    private Set<Material> containerBlocks = EnumSet.noneOf(Material.class);
    private Set<Material> buildBlocks = EnumSet.noneOf(Material.class);
    private Set<CreatureSpawnEvent.SpawnReason> spawnReasons = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
    /**
     * Both are always set by loadSettings, which falls back to a built-in pattern or format when
     * the configured one is invalid.
     */
    private Pattern namePattern;
    private DateTimeFormatter dateFormat;

    /** Live instance for the static {@link #claimAt} lookup. */
    private static volatile ClaimsModule active;
    /**
     * Looked up by name at runtime. If the class is absent, the reflection error is caught and no
     * placeholders exist.
     */
    private static final String PLACEHOLDERS_CLASS = "com.norsaria.modules.scoreboard.Placeholders";

    public ClaimsModule(NorsaRia plugin) {
        super(plugin, "claims");
    }

    @Override
    public String displayName() {
        return "Claims";
    }

    @Override
    public String description() {
        return "Player land claims with claim blocks, trust, flags and grief protection";
    }

    @Override
    public Material icon() {
        return Material.GOLDEN_SHOVEL;
    }

    @Override
    protected void onEnable() {
        permission(PERM_USE, PermissionDefault.TRUE, false);
        permission(PERM_ADMIN, PermissionDefault.OP, true);
        permission(PERM_BYPASS, PermissionDefault.FALSE, false);
        permission(PERM_TELEPORT, PermissionDefault.TRUE, false);

        // Settings come first so the chunk-index limit is set before storage.load fills the
        // manager, and so the subsystems built below can read the cached sets.
        loadSettings();
        // Published before claims load; until then claimAt sees an empty manager. It also returns
        // "" unless isEnabled() is true.
        active = this;
        storage = new ClaimStorage(plugin);
        storage.createTables();
        storage.load(manager);
        visuals = new ClaimVisuals(this);
        service = new ClaimService(this);
        menu = new ClaimsMenu(this);
        tool = new ClaimTool(this);
        movement = new ClaimMovement(this);

        listen(this);
        listen(visuals);
        listen(tool);
        listen(movement);
        listen(new ClaimProtection(this));

        ClaimCommands commands = new ClaimCommands(this);
        commands.register();

        // First run after 5 ticks. The period comes from config with a floor of 2 ticks, so a
        // configured 1 becomes 2.
        timer(visuals::tick, 5L, Math.max(2, config().getInt("visual.interval-ticks", 5)));
        // 1200 ticks is one minute at the server's 20 ticks per second, which matches the perHour
        // / 60 step in accrue().
        timer(this::accrue, 1200L, 1200L);
        // Minutes converted to ticks, with a floor of one minute; the default 60 gives 72000
        // ticks. The first sweep runs after 2400 ticks.
        long expiryTicks = Math.max(1L, config().getLong("expiration.check-interval-minutes", 60L)) * 1200L;
        timer(this::expireClaims, 2400L, expiryTicks);

        // Create or refresh the records of players who are already online.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players already online when the module enables get no join event, so their records
            // are created or refreshed here.
            touch(player);
        }
        movement.refreshAll();
        registerPlaceholders();
    }

    @Override
    protected void onDisable() {
        if (menu != null) {
            menu.closeAll();
        }
        if (visuals != null) {
            visuals.clear();
        }
        if (movement != null) {
            movement.clear();
        }
        // Save the data of online players.
        if (storage != null) {
            // All online players get the same shutdown timestamp, so the expiry sweep measures
            // their inactivity from this moment.
            long now = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                PlayerClaimData data = manager.player(player.getUniqueId());
                if (data != null) {
                    data.lastSeen = now;
                    storage.savePlayer(data);
                }
            }
        }
        unregisterPlaceholders();
        // Cleared only if it still points at this instance, so a newer instance that already
        // published itself is not wiped.
        if (active == this) {
            active = null;
        }
        lastDenied.clear();
        adminMode.clear();
    }

    private static void permission(String node, PermissionDefault def, boolean adminChild) {
        // Bukkit's addPermission rejects a node that is already defined, so an existing node is
        // left as it is and does not get the core.admin parent either.
        if (Bukkit.getPluginManager().getPermission(node) != null) {
            return;
        }
        Permission permission = new Permission(node, def);
        Bukkit.getPluginManager().addPermission(permission);
        if (adminChild) {
            // addParent makes this node a child of core.admin with value true, so holding
            // core.admin grants it.
            permission.addParent("core.admin", true);
        }
    }

    /**
     * Each set is built fresh and then assigned in one step, so readers never see a half-filled
     * set; flagDefaults is the one map cleared and refilled in place.
     */
    private void loadSettings() {
        manager.maxChunksPerClaim(config().getInt("performance.max-indexed-chunks-per-claim", 2048));

        Set<String> worlds = new HashSet<>();
        for (String world : config().getStringList("disabled-worlds")) {
            worlds.add(world.toLowerCase(Locale.ROOT));
        }
        disabledWorlds = worlds;

        Set<ClaimFlag> editable = EnumSet.noneOf(ClaimFlag.class);
        for (String key : config().getStringList("flags.editable")) {
            ClaimFlag flag = ClaimFlag.byKey(key);
            if (flag != null) {
                editable.add(flag);
            } else {
                // Unknown editable flags are logged and dropped; unknown keys under flags.defaults
                // further down are skipped without a warning.
                plugin.getLogger().warning("[claims] Unknown flag in flags.editable: " + key);
            }
        }
        editableFlags = editable;

        flagDefaults.clear();
        flagDefaults.put(ClaimFlag.PVP, false);
        flagDefaults.put(ClaimFlag.EXPLOSIONS, false);
        flagDefaults.put(ClaimFlag.MOB_SPAWNING, true);
        flagDefaults.put(ClaimFlag.FIRE_SPREAD, false);
        flagDefaults.put(ClaimFlag.ENTRY, true);
        flagDefaults.put(ClaimFlag.ITEM_PICKUP, true);
        flagDefaults.put(ClaimFlag.INTERACT, false);
        flagDefaults.put(ClaimFlag.GREETING, true);
        ConfigurationSection defaults = config().getConfigurationSection("flags.defaults");
        if (defaults != null) {
            for (String key : defaults.getKeys(false)) {
                ClaimFlag flag = ClaimFlag.byKey(key);
                if (flag != null) {
                    flagDefaults.put(flag, defaults.getBoolean(key));
                }
            }
        }

        accessBlocks = materials("protection.access-blocks");
        containerBlocks = materials("protection.container-blocks");
        buildBlocks = materials("protection.build-blocks");

        Set<CreatureSpawnEvent.SpawnReason> reasons = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        for (String reason : config().getStringList("protection.mob-spawn-reasons")) {
            try {
                // Names are upper-cased to match the enum constants. valueOf throws
                // IllegalArgumentException for unknown names, and the warning is skipped when
                // Compat.newerContent(reason) is true.
                reasons.add(CreatureSpawnEvent.SpawnReason.valueOf(reason.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                if (!Compat.newerContent(reason)) {
                    plugin.getLogger().warning("[claims] Unknown spawn reason in protection.mob-spawn-reasons: " + reason);
                }
            }
        }
        spawnReasons = reasons;

        // The default accepts 1 to 24 characters made of letters, digits, space, underscore,
        // apostrophe and hyphen.
        String pattern = config().getString("naming.name-pattern", "^[A-Za-z0-9 _'-]{1,24}$");
        try {
            namePattern = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            plugin.getLogger().warning("[claims] Invalid naming.name-pattern, using the default.");
            namePattern = Pattern.compile("^[A-Za-z0-9 _'-]{1,24}$");
        }

        try {
            // ofPattern throws IllegalArgumentException on a malformed pattern, which falls back
            // to dd/MM/yyyy. Locale.ENGLISH fixes the language of any month or day names.
            dateFormat = DateTimeFormatter.ofPattern(config().getString("format.date", "dd/MM/yyyy"), Locale.ENGLISH);
        } catch (IllegalArgumentException e) {
            dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        }
    }

    /**
     * A leading '#' marks a block tag: "#Logs" is lower-cased to "logs", which
     * NamespacedKey.fromString reads in the minecraft namespace, and every member of that tag is
     * added. Other entries go through Material.matchMaterial, and non-block materials are
     * rejected.
     */
    private Set<Material> materials(String path) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String entry : config().getStringList(path)) {
            if (entry.startsWith("#")) {
                NamespacedKey key = NamespacedKey.fromString(entry.substring(1).toLowerCase(Locale.ROOT));
                Tag<Material> tag = key == null ? null : Bukkit.getTag("blocks", key, Material.class);
                if (tag != null) {
                    set.addAll(tag.getValues());
                } else if (!Compat.newerContent(entry)) {
                    plugin.getLogger().warning("[claims] Unknown block tag in " + path + ": " + entry);
                }
            } else {
                Material material = Material.matchMaterial(entry);
                if (material != null && material.isBlock()) {
                    set.add(material);
                } else if (!Compat.newerContent(entry)) {
                    plugin.getLogger().warning("[claims] Unknown block in " + path + ": " + entry);
                }
            }
        }
        return set;
    }

    // ------------------------------------------------------------------
    // Authorization — the single source of truth shared with other modules
    // ------------------------------------------------------------------

    /** The claim at this location, or {@code null} if there is none. */
    public Claim getClaim(Location location) {
        return manager.at(location);
    }

    /**
     * The claim name (or "owner's claim") at a location, or an empty string where there is no claim or while this
     * module is disabled.
     */
    public static String claimAt(Location location) {
        // Copied to a local so the checks and the lookup use one instance even if another thread
        // changes the field in between.
        ClaimsModule current = active;
        if (current == null || !current.isEnabled() || location == null) {
            return "";
        }
        Claim claim = current.manager.at(location);
        if (claim == null) {
            return "";
        }
        if (claim.name() != null && !claim.name().isBlank()) {
            return claim.name();
        }
        // A null or blank name falls back to "<owner>'s claim", using the admin-owner message for
        // admin claims.
        return current.ownerName(claim) + "'s claim";
    }

    /**
     * Whether a player may perform an action at a location. {@code action} is {@code "pvp"}, an interact key
     * ({@code "interact"}, {@code "access"}, {@code "use"}), a container key ({@code "containers"}, ...), or anything
     * else for building. Locations outside claims always allow.
     */
    public boolean isAllowed(Location location, String action, Player player) {
        if (location == null) {
            return true;
        }
        Claim claim = manager.at(location);
        if (claim == null) {
            return true;
        }
        // The action is matched case-insensitively; null becomes "" and falls to the build case.
        // With a null player, pvp is unaffected, interact uses the INTERACT flag alone, and
        // containers and build deny. For example, "Chest" becomes "chest" and needs CONTAINERS
        // trust.
        return switch (action == null ? "" : action.toLowerCase(Locale.ROOT)) {
            case "pvp" -> flag(claim, ClaimFlag.PVP);
            case "interact", "access", "use" ->
                    player == null ? flag(claim, ClaimFlag.INTERACT) : can(player, claim, TrustLevel.ACCESS);
            case "containers", "container", "chest", "chest-access" ->
                    player != null && can(player, claim, TrustLevel.CONTAINERS);
            default -> player != null && can(player, claim, TrustLevel.BUILD);
        };
    }

    /** Whether a player may build at a location. Equivalent to {@code isAllowed(location, "block-place", player)}. */
    public boolean canBuild(Player player, Location location) {
        // "block-place" matches none of the named cases, so it takes the default branch and needs
        // BUILD trust.
        return isAllowed(location, "block-place", player);
    }

    /** Whether a player has both the admin permission and the per-player ignore setting. */
    boolean ignoring(Player player) {
        return player.hasPermission(PERM_ADMIN)
                && plugin.users().get(player).flag(IGNORE_SETTING, false);
    }

    boolean bypassing(Player player) {
        return player.hasPermission(PERM_BYPASS) || ignoring(player);
    }

    /** Effective access: owner, admin (with admin permission), a trust at or above {@code needed}, bypass, or the
        claim's interact flag (treated as an ACCESS-level grant for everyone). */
    boolean can(Player player, Claim claim, TrustLevel needed) {
        // Checks run from broadest to narrowest. A player with no trust asking for ACCESS on a
        // claim whose INTERACT flag is on gets true, but the same player asking for CONTAINERS
        // gets false, because the flag fallback applies only to ACCESS.
        if (bypassing(player)) {
            return true;
        }
        UUID uuid = player.getUniqueId();
        if (claim.isOwner(uuid)) {
            return true;
        }
        if (claim.isAdmin() && player.hasPermission(PERM_ADMIN)) {
            return true;
        }
        TrustLevel trust = claim.trustOf(uuid);
        if (trust != null && trust.includes(needed)) {
            return true;
        }
        return needed == TrustLevel.ACCESS && flag(claim, ClaimFlag.INTERACT);
    }

    /** Owner, a bypassing player, or an admin claim viewed by a player with the admin permission. */
    boolean isOwnerOrAdmin(Player player, Claim claim) {
        // Unlike can(), this ignores trust entirely, so even a MANAGER-trusted player is not an
        // owner here.
        if (claim.isOwner(player.getUniqueId()) || bypassing(player)) {
            return true;
        }
        return claim.isAdmin() && player.hasPermission(PERM_ADMIN);
    }

    /** Whether the player has {@code MANAGER}-level access to the claim. */
    boolean canManage(Player player, Claim claim) {
        return can(player, claim, TrustLevel.MANAGER);
    }

    /** A player with no connection to the claim. */
    boolean isVisitor(Player player, Claim claim) {
        if (bypassing(player) || claim.isOwner(player.getUniqueId())) {
            return false;
        }
        if (claim.isAdmin() && player.hasPermission(PERM_ADMIN)) {
            return false;
        }
        // Any trust entry makes the player a non-visitor, whatever its level; the INTERACT flag
        // does not count.
        return claim.trustOf(player.getUniqueId()) == null;
    }

    /** Whether to block entry: visitor-ness plus the ban list plus the {@code entry} flag. */
    boolean entryBlocked(Player player, Claim claim) {
        if (bypassing(player) || claim.isOwner(player.getUniqueId())) {
            return false;
        }
        if (claim.isAdmin() && player.hasPermission(PERM_ADMIN)) {
            return false;
        }
        // The ban is checked before trust and the entry flag, so a banned player stays blocked
        // even when trusted or when entry is open.
        if (claim.isBanned(player.getUniqueId())) {
            return true;
        }
        // With the entry flag off, only players who hold some trust level may enter.
        return !flag(claim, ClaimFlag.ENTRY) && claim.trustOf(player.getUniqueId()) == null;
    }

    /** Effective flag state: editable flags honor the claim's override; others always follow the default. */
    boolean flag(Claim claim, ClaimFlag flag) {
        // For example, if INTERACT is not editable, a claim override of true is ignored and the
        // default (false unless configured) applies.
        if (editableFlags.contains(flag)) {
            Boolean override = claim.explicitFlag(flag);
            if (override != null) {
                return override;
            }
        }
        return flagDefaults.getOrDefault(flag, false);
    }

    /** The configured default of a flag. */
    boolean flagDefault(ClaimFlag flag) {
        return flagDefaults.getOrDefault(flag, false);
    }

    Set<ClaimFlag> editableFlags() {
        return editableFlags;
    }

    boolean worldDisabled(World world) {
        // A null world counts as disabled.
        return world == null || disabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------------
    // Limits, data and credits
    // ------------------------------------------------------------------

    /** The player's total claim limit from {@code core.claims.limit.*}, the default, and the config cap. */
    int claimLimit(Player player) {
        int limit = rawLimit(player);
        int cap = config().getInt("rules.max-claims-cap", 0);
        // A cap of 0 or less means no cap. An unlimited raw limit (Integer.MAX_VALUE) with a cap
        // of 50 gives 50.
        return cap > 0 ? Math.min(limit, cap) : limit;
    }

    private int rawLimit(Player player) {
        // hasPermission catches an unlimited grant by any route; the scan below then reads numeric
        // nodes from the effective permissions.
        if (player.hasPermission(LIMIT_PREFIX + "unlimited")) {
            return Integer.MAX_VALUE;
        }
        int best = -1;
        for (var info : player.getEffectivePermissions()) {
            // Only grants set to true count, so a negated limit node is skipped.
            if (!info.getValue()) {
                continue;
            }
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (!node.startsWith(LIMIT_PREFIX)) {
                continue;
            }
            String value = node.substring(LIMIT_PREFIX.length());
            if (value.equals("unlimited") || value.equals("*")) {
                return Integer.MAX_VALUE;
            }
            try {
                // The highest number wins: limit.3 and limit.10 give 10. Non-numeric suffixes are
                // skipped.
                best = Math.max(best, Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
                // Not a number node — ignore.
            }
        }
        // An explicit limit.0 returns 0 here, which allows no claims, while a configured default
        // of 0 or less below means unlimited.
        if (best >= 0) {
            return best;
        }
        int def = config().getInt("rules.default-max-claims", 5);
        return def <= 0 ? Integer.MAX_VALUE : def;
    }

    String limitText(int limit) {
        return limit == Integer.MAX_VALUE ? raw("unlimited") : String.valueOf(limit);
    }

    /** The player's stored data record, created (from the configured starting claim blocks) on first access. */
    PlayerClaimData data(UUID uuid) {
        // Created on first access with the configured starting blocks (negatives clamped to 0) and
        // the offline name or "?". The new record is saved at once so it persists even if nothing
        // else changes.
        PlayerClaimData existing = manager.player(uuid);
        if (existing != null) {
            return existing;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        PlayerClaimData data = new PlayerClaimData(uuid, offline.getName() == null ? "?" : offline.getName(),
                Math.max(0L, config().getLong("claim-blocks.starting", 100L)), System.currentTimeMillis());
        manager.putPlayer(data);
        storage.savePlayer(data);
        return data;
    }

    private void touch(Player player) {
        // Called on join and on enable; refreshes the stored name and last-seen time and saves the
        // record.
        PlayerClaimData data = data(player.getUniqueId());
        data.name = player.getName();
        data.lastSeen = System.currentTimeMillis();
        storage.savePlayer(data);
    }

    /** Spendable claim blocks: the balance minus everything the player's claims occupy. */
    long remainingBlocks(UUID owner) {
        // Not clamped: a balance of 500 with 320 used gives 180, and if claims occupy more than
        // the balance the result is negative.
        return data(owner).blocks - manager.used(owner);
    }

    String ownerName(Claim claim) {
        if (claim.isAdmin()) {
            return raw("admin-owner");
        }
        return playerName(claim.owner());
    }

    /**
     * Looks up the name in order: online player, stored claim record, then Bukkit's offline
     * lookup, with "?" when all three come up empty.
     */
    String playerName(UUID uuid) {
        if (uuid == null) {
            return "?";
        }
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }
        PlayerClaimData data = manager.player(uuid);
        if (data != null && data.name != null) {
            return data.name;
        }
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name == null ? "?" : name;
    }

    /** Resolves a typed name to a UUID: online players first, then known claim records, then the user registry. */
    UUID resolve(String name) {
        // Each source is tried only when the one before it finds nothing, so an online player's
        // UUID wins over a stored record with the same name.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        PlayerClaimData data = manager.playerByName(name);
        if (data != null) {
            return data.uuid;
        }
        return plugin.users().findUuid(name);
    }

    // ------------------------------------------------------------------
    // Naming and formatting
    // ------------------------------------------------------------------

    String defaultName(UUID owner, boolean admin) {
        // The number is the current count plus one: an owner with 2 claims gets "Claim 3". The
        // <id> placeholder uses the total claim count plus one.
        int number = admin ? manager.adminClaims().size() + 1 : manager.owned(owner).size() + 1;
        String pattern = config().getString(admin ? "naming.default-admin-name" : "naming.default-name",
                "Claim <number>");
        return pattern.replace("<number>", String.valueOf(number))
                .replace("<id>", String.valueOf(manager.all().size() + 1));
    }

    boolean validName(String name) {
        // matches() must match the whole name; null or blank names are rejected before the pattern
        // runs.
        return name != null && !name.isBlank() && namePattern.matcher(name).matches();
    }

    String date(long millis) {
        // Formatted in the server's default time zone.
        return dateFormat.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** The bottom Y for a claim: the world bottom under the full-height shape, else corners minus the configured depth. */
    int minY(World world, int cornerY) {
        // With full height off, corner Y 64, depth 5 and world bottom -64, the result is 59. A
        // negative depth counts as 0, and the result never goes below the world bottom.
        if (config().getBoolean("claim-shape.full-height", true)) {
            return world.getMinHeight();
        }
        return Math.max(world.getMinHeight(),
                cornerY - Math.max(0, config().getInt("claim-shape.depth-below-corners", 5)));
    }

    // ------------------------------------------------------------------
    // Admin mode
    // ------------------------------------------------------------------

    boolean adminMode(Player player) {
        // The permission is rechecked on each call, so a player who loses PERM_ADMIN is no longer
        // in admin mode even though the UUID stays in the set.
        return adminMode.contains(player.getUniqueId()) && player.hasPermission(PERM_ADMIN);
    }

    /** @return whether admin mode is now on */
    boolean toggleAdminMode(Player player) {
        // remove() returns true when the player was present, which turns the mode off; otherwise
        // the player is added. No permission check happens here.
        if (!adminMode.remove(player.getUniqueId())) {
            adminMode.add(player.getUniqueId());
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Feedback helpers
    // ------------------------------------------------------------------

    /**
     * Reports a protection denial: at most one message per player per {@code deny-message-cooldown-ms} (actionbar
     * unless chat is configured), a sound, and a border flash when configured.
     */
    void notifyDenied(Player player, Claim claim, String key) {
        long now = System.currentTimeMillis();
        Long last = lastDenied.get(player.getUniqueId());
        // With the default 1500 ms cooldown, a denial at t=1000 is shown, one at t=2000 is
        // suppressed, and one at t=2600 is shown. The timestamp is updated only when a message is
        // shown, so the window counts from the last message shown.
        if (last != null && now - last < config().getLong("protection.deny-message-cooldown-ms", 1500L)) {
            return;
        }
        lastDenied.put(player.getUniqueId(), now);
        String message = raw(key);
        var display = Text.ph("owner", ownerName(claim));
        var name = Text.ph("claim", claim.name());
        if (config().getString("protection.deny-message-display", "actionbar").equalsIgnoreCase("chat")) {
            Text.send(player, message, display, name);
        } else {
            Text.actionBar(player, message, display, name);
        }
        sound(player, "denied");
        if (config().getBoolean("protection.show-border-on-deny", true)) {
            // The border is drawn in the style visuals.styleFor picks for this player and claim.
            visuals.show(player, claim, visuals.styleFor(player, claim));
        }
    }

    /** Plays a configured sound for the player; a missing entry plays nothing. */
    void sound(Player player, String key) {
        ConfigurationSection section = config().getConfigurationSection("sounds." + key);
        // A sound key missing from config makes this a no-op; volume and pitch default to 1.0.
        if (section == null) {
            return;
        }
        Fx.sound(player, section.getString("sound"),
                (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0));
    }

    /** Fires a configured one-time particle effect at a location; missing or unknown particles show nothing. */
    void effect(Location at, String key) {
        ConfigurationSection section = config().getConfigurationSection("effects." + key);
        // The world is checked because Fx.burst needs a world to spawn in.
        if (section == null || at.getWorld() == null) {
            return;
        }
        Particle particle = Fx.particle(section.getString("particle"), null);
        if (particle == null) {
            return;
        }
        // Particle count has a floor of 1 and defaults to 30.
        Fx.burst(at, particle, Math.max(1, section.getInt("count", 30)), section.getDouble("speed", 0.15));
    }

    Color color(String hex, int fallback) {
        if (hex != null) {
            try {
                // A leading '#' is stripped and the value is parsed as hex, then masked to 24
                // bits: "#FF8800" gives 0xFF8800. Eight digits above 7FFFFFFF overflow parseInt
                // and use the fallback.
                return Color.fromRGB(Integer.parseInt(hex.replace("#", ""), 16) & 0xFFFFFF);
            } catch (NumberFormatException ignored) {
                // Unparseable hex — use the fallback below.
            }
        }
        return Color.fromRGB(fallback);
    }

    // ------------------------------------------------------------------
    // Scheduled work
    // ------------------------------------------------------------------

    /** Awards the per-hour claim blocks, pro-rated per minute, to players with the base permission. */
    private void accrue() {
        // A per-hour rate of 0 or less turns accrual off entirely.
        double perHour = config().getDouble("claim-blocks.per-hour", 100.0);
        if (perHour <= 0) {
            return;
        }
        long cap = config().getLong("claim-blocks.max-accrued", 80000L);
        boolean requireMovement = config().getBoolean("claim-blocks.require-movement", true);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission(PERM_USE)) {
                continue;
            }
            PlayerClaimData data = data(player.getUniqueId());
            Location at = player.getLocation();
            // Movement means a changed block position or a yaw change of more than 1 degree since
            // the last run. hasLast is false after quit, so the first run after rejoining counts
            // as moved.
            boolean moved = !data.hasLast
                    || data.lastX != at.getBlockX() || data.lastY != at.getBlockY()
                    || data.lastZ != at.getBlockZ()
                    || Math.abs(data.lastYaw - at.getYaw()) > 1f;
            // The position is recorded on every run, even when no blocks are earned, so movement
            // is always measured against the previous minute.
            data.hasLast = true;
            data.lastX = at.getBlockX();
            data.lastY = at.getBlockY();
            data.lastZ = at.getBlockZ();
            data.lastYaw = at.getYaw();
            data.lastSeen = System.currentTimeMillis();
            if (requireMovement && !moved) {
                continue;
            }
            // A cap of 0 or less means no cap. At or above the cap nothing is added, and the
            // fractional carry is left as it was.
            if (cap > 0 && data.blocks >= cap) {
                continue;
            }
            // The fraction carries over between runs: at 100 per hour each minute adds about
            // 1.667, so the first minute yields 1 block and the second yields 2.
            data.partial += perHour / 60.0;
            long whole = (long) Math.floor(data.partial);
            if (whole <= 0) {
                continue;
            }
            data.partial -= whole;
            // The addition is clamped to the cap, so a balance 1 block under the cap gains only 1
            // even when 2 were earned.
            data.blocks = cap > 0 ? Math.min(cap, data.blocks + whole) : data.blocks + whole;
            // The record is saved only when blocks were awarded; the position and last-seen
            // updates above otherwise stay in memory until the next save.
            storage.savePlayer(data);
            if (config().getBoolean("claim-blocks.notify-earned", false)) {
                Text.actionBar(player, raw("blocks-earned"),
                        Text.ph("amount", whole), Text.ph("remaining", remainingBlocks(player.getUniqueId())));
            }
        }
    }

    /** Deletes every claim of an offline owner inactive beyond {@code expiration.days}. */
    private void expireClaims() {
        // 0 or less turns expiry off.
        int days = config().getInt("expiration.days", 0);
        if (days <= 0) {
            return;
        }
        // The product is computed as a long; 30 days puts the cutoff 2,592,000,000 ms before now.
        long cutoff = System.currentTimeMillis() - (long) days * 86_400_000L;
        // The owner list is copied because service.delete changes the manager while the loop is
        // running.
        for (UUID owner : new ArrayList<>(manager.owners())) {
            if (Bukkit.getPlayer(owner) != null) {
                // Online owners are skipped, whatever their stored last-seen time.
                continue;
            }
            PlayerClaimData data = manager.player(owner);
            // A missing record or a last-seen time of 0 or less is never treated as expired.
            if (data == null || data.lastSeen <= 0 || data.lastSeen > cutoff) {
                continue;
            }
            // The owned list is copied for the same reason as the owner list, and its size is kept
            // for the log line.
            List<Claim> claims = new ArrayList<>(manager.owned(owner));
            for (Claim claim : claims) {
                service.delete(claim);
            }
            if (!claims.isEmpty()) {
                plugin.getLogger().info("[claims] Removed " + claims.size() + " expired claim(s) of "
                        + data.name + " (inactive for " + days + "+ days).");
            }
        }
    }

    // ------------------------------------------------------------------
    // Placeholders (optional, through the scoreboard registry)
    // ------------------------------------------------------------------

    private static final java.util.List<String> PLACEHOLDER_KEYS = List.of("claim", "claim_owner", "claim_blocks");

    private void registerPlaceholders() {
        Map<String, java.util.function.Function<Player, String>> values = Map.of(
                "claim", this::claimPlaceholder,
                "claim_owner", player -> {
                    Claim claim = manager.at(player.getLocation());
                    return claim == null
                            ? config().getString("placeholders.wilderness", "<gray>Wilderness")
                            : Text.mini().escapeTags(ownerName(claim));
                },
                "claim_blocks", player -> String.valueOf(remainingBlocks(player.getUniqueId())));
        try {
            // Expects a static register(String, Function) on the scoreboard class; any reflection
            // or linkage failure lands in the catch and leaves placeholdersRegistered false.
            Method register = Class.forName(PLACEHOLDERS_CLASS).getMethod("register", String.class, java.util.function.Function.class);
            for (String key : PLACEHOLDER_KEYS) {
                register.invoke(null, key, values.get(key));
            }
            placeholdersRegistered = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            // Scoreboard module not loaded — placeholders simply stay absent.
        }
    }

    private void unregisterPlaceholders() {
        if (!placeholdersRegistered) {
            return;
        }
        try {
            Method unregister = Class.forName(PLACEHOLDERS_CLASS).getMethod("unregister", String.class);
            for (String key : PLACEHOLDER_KEYS) {
                unregister.invoke(null, key);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Registry not available — nothing to clean up.
        }
        // Reset even when the reflective lookup fails, so a later disable does not try again.
        placeholdersRegistered = false;
    }

    private String claimPlaceholder(Player player) {
        Claim claim = manager.at(player.getLocation());
        if (claim == null) {
            return config().getString("placeholders.wilderness", "<gray>Wilderness");
        }
        String format;
        // The format is chosen by priority: admin claim first, then the viewer's own claim, then
        // anyone else's.
        if (claim.isAdmin()) {
            format = config().getString("placeholders.admin-format", "<gold><name>");
        } else if (claim.isOwner(player.getUniqueId())) {
            format = config().getString("placeholders.own-format", "<green><name>");
        } else {
            format = config().getString("placeholders.format", "<white><name>");
        }
        // Both values are escaped before substitution, so tag characters in a claim or owner name
        // cannot alter the configured format.
        return format.replace("<name>", SmallCaps.keep(Text.mini().escapeTags(claim.name())))
                .replace("<owner>", SmallCaps.keep(Text.mini().escapeTags(ownerName(claim))));
    }

    // ------------------------------------------------------------------
    // Accessors for the subsystem classes
    // ------------------------------------------------------------------

    ClaimManager manager() {
        return manager;
    }

    ClaimStorage storage() {
        return storage;
    }

    ClaimVisuals visuals() {
        return visuals;
    }

    ClaimService service() {
        return service;
    }

    ClaimsMenu menu() {
        return menu;
    }

    ClaimTool tool() {
        return tool;
    }

    ClaimMovement movement() {
        return movement;
    }

    /**
     * The material and spawn-reason sets are built by loadSettings, which replaces the fields
     * rather than mutating them.
     */
    Set<Material> accessBlocks() {
        return accessBlocks;
    }

    Set<Material> containerBlocks() {
        return containerBlocks;
    }

    Set<Material> buildBlocks() {
        return buildBlocks;
    }

    Set<CreatureSpawnEvent.SpawnReason> spawnReasons() {
        return spawnReasons;
    }

    /**
     * LOWEST priority makes this handler run before others on the same event, so the record is
     * refreshed before they read it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        touch(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Cooldown and admin mode are dropped on quit, so admin mode never survives a relog.
        lastDenied.remove(uuid);
        adminMode.remove(uuid);
        PlayerClaimData data = manager.player(uuid);
        if (data != null) {
            data.lastSeen = System.currentTimeMillis();
            // Clearing hasLast makes the first accrual after rejoining count as movement.
            data.hasLast = false;
            storage.savePlayer(data);
        }
    }
}
