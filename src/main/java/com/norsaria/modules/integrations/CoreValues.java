/*
 * Turns a placeholder name into a display string for one player, either from the loaded profile
 * and live Player or from storage. Storage-backed values (offline profile, balance, home count,
 * duel record) come from per-UUID AsyncCache instances whose lifetime is set from config by
 * reload(). Values owned by optional modules are looked up through OptionalApi handles. Names
 * starting with "ph_" are forwarded to the scoreboard tag resolver, which is rendered on the main
 * thread and cached per player and key. forget() drops one player's entries and clear() empties
 * every cache.
 */
package com.norsaria.modules.integrations;

import com.norsaria.NorsaRia;
import com.norsaria.database.Database;
import com.norsaria.user.User;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * PlaceholderAPI values backed by core data. Cheap field reads come straight from the in-memory
 * profile; storage-backed ones (offline profiles, balances, homes…) go through an {@link AsyncCache}
 * so the render thread is never blocked.
 */
final class CoreValues {

    /**
     * Permission nodes with this prefix carry a home limit as their suffix, either a number or
     * "unlimited" or "*".
     */
    private static final String HOMES_LIMIT_PREFIX = "core.homes.limit.";

    private final IntegrationsModule module;
    private final NorsaRia plugin;

    private final AsyncCache<Double> offlineBalance;
    private final AsyncCache<User> offlineUsers;
    private final AsyncCache<Integer> homes;
    private final AsyncCache<int[]> duels; // [0]=wins [1]=losses

    /**
     * Each handle pairs a module id and class name with the argument type it is called with and
     * several method names, so team and claim values resolve only when that module is present.
     */
    private final OptionalApi teamName = new OptionalApi("teams",
            "com.norsaria.modules.teams.TeamsModule", Player.class,
            "teamName", "teamOf", "nameOf", "team");
    private final OptionalApi teamNameByUuid = new OptionalApi("teams",
            "com.norsaria.modules.teams.TeamsModule", java.util.UUID.class,
            "teamName", "teamOf", "nameOf", "team");
    private final OptionalApi teamTag = new OptionalApi("teams",
            "com.norsaria.modules.teams.TeamsModule", Player.class,
            "teamTag", "tagOf", "tag");
    private final OptionalApi teamTagByUuid = new OptionalApi("teams",
            "com.norsaria.modules.teams.TeamsModule", java.util.UUID.class,
            "teamTag", "tagOf", "tag");
    private final OptionalApi claimAt = new OptionalApi("claims",
            "com.norsaria.modules.claims.ClaimsModule", org.bukkit.Location.class,
            "claimAt", "claimNameAt", "claimOwnerAt", "ownerAt", "nameAt");

    /**
     * Keys are "uuid:key", and forget() depends on that uuid prefix to evict one player's entries.
     */
    private final java.util.Map<String, String> bridgeCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keys that already have a main-thread render scheduled, so each key has at most one queued
     * task at a time.
     */
    private final java.util.Set<String> bridgePending = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Volatile because reload() swaps it while render() reads it on the main thread.
     */
    private volatile com.norsaria.modules.scoreboard.Placeholders.Settings settings =
            com.norsaria.modules.scoreboard.Placeholders.Settings.defaults();

    CoreValues(IntegrationsModule module) {
        this.module = module;
        this.plugin = module.plugin();
        // Initial 30 second lifetime, which matches the reload() default; reload() sets the
        // configured value.
        long ttl = 30_000L;
        Database db = plugin.database();

        // A player with no users row reads as a balance of 0.0.
        this.offlineBalance = new AsyncCache<>(ttl, uuid -> db
                .queryAsync("SELECT balance FROM users WHERE uuid = ?",
                        rs -> rs.getDouble(1), uuid.toString())
                .thenApply(list -> list.isEmpty() ? 0.0 : list.get(0)));

        // loadOffline runs on the common pool through supplyAsync, off the calling thread.
        this.offlineUsers = new AsyncCache<>(ttl,
                uuid -> CompletableFuture.supplyAsync(() -> plugin.users().loadOffline(uuid)));

        // When the homes module is inactive this returns 0 without querying.
        this.homes = new AsyncCache<>(ttl, uuid -> plugin.modules().isActive("homes")
                ? db.queryAsync("SELECT COUNT(*) FROM homes_homes WHERE uuid = ?",
                        rs -> rs.getInt(1), uuid.toString())
                        .thenApply(list -> list.isEmpty() ? 0 : list.get(0))
                : CompletableFuture.completedFuture(0));

        // A missing duels_stats row, or an inactive duels module, gives {0, 0}.
        this.duels = new AsyncCache<>(ttl, uuid -> plugin.modules().isActive("duels")
                ? db.queryAsync("SELECT wins, losses FROM duels_stats WHERE uuid = ?",
                        rs -> new int[]{rs.getInt(1), rs.getInt(2)}, uuid.toString())
                        .thenApply(list -> list.isEmpty() ? new int[]{0, 0} : list.get(0))
                : CompletableFuture.completedFuture(new int[]{0, 0}));
    }

    void reload() {
        ConfigurationSection c = cfg();
        // With no placeholderapi section the lifetime defaults to 30 seconds.
        long seconds = c == null ? 30 : c.getLong("cache-seconds", 30);
        // Zero or negative seconds clamp to 1 second; for example, 45 becomes 45000 ms.
        long ttl = Math.max(1, seconds) * 1000L;
        offlineBalance.ttl(ttl);
        offlineUsers.ttl(ttl);
        homes.ttl(ttl);
        duels.ttl(ttl);
        this.settings = com.norsaria.modules.scoreboard.Placeholders.Settings
                .from(c == null ? null : c.getConfigurationSection("formats"));
        // Cached bridge renders may use the old formats, so they are discarded.
        bridgeCache.clear();
    }

    void forget(java.util.UUID uuid) {
        offlineBalance.invalidate(uuid);
        offlineUsers.invalidate(uuid);
        homes.invalidate(uuid);
        duels.invalidate(uuid);
        String prefix = uuid + ":";
        // Removes every bridge entry for this player, for example "uuid:health".
        bridgeCache.keySet().removeIf(k -> k.startsWith(prefix));
    }

    void clear() {
        offlineBalance.clear();
        offlineUsers.clear();
        homes.clear();
        duels.clear();
        bridgeCache.clear();
    }

    private ConfigurationSection cfg() {
        return module.config().getConfigurationSection("placeholderapi");
    }

    private String opt(String key, String def) {
        ConfigurationSection c = cfg();
        return c == null ? def : c.getString(key, def);
    }

    private String styled(String value) {
        ConfigurationSection c = cfg();
        // Without a config section this uses the legacy format with small caps on.
        return Styled.convert(value, c == null ? "legacy" : c.getString("styled-format", "legacy"),
                c == null || c.getBoolean("small-caps", true));
    }

    /** @param params the placeholder body after the expansion identifier. */
    String value(OfflinePlayer op, String params) {
        // A null result, here and in the switch default, marks the placeholder as unhandled.
        if (op == null) {
            return null;
        }
        // Matching uses the lower-cased copy, while the bridge gets the original text after "ph_"
        // and lower-cases it itself.
        String p = params.toLowerCase(Locale.ROOT);
        if (p.startsWith("ph_")) {
            Player live = op.getPlayer();
            // Bridged values need a live Player, so an offline player gets an empty string.
            return live == null ? "" : bridge(live, params.substring(3));
        }
        UUID uuid = op.getUniqueId();
        Player online = op.isOnline() ? op.getPlayer() : null;
        // The in-memory profile is used only for online players; everyone else goes through the
        // offline cache.
        User user = online != null ? plugin.users().getIfLoaded(uuid) : null;
        if (user == null) {
            user = offlineUser(uuid); // cached off-thread load — never blocks the render thread
        }

        return switch (p) {
            // Locale.US keeps a dot as the decimal separator; 12.5 becomes "12.50".
            case "balance" -> String.format(Locale.US, "%.2f", balance(uuid, online));
            case "balance_formatted" -> plugin.economy().format(balance(uuid, online));
            case "balance_compact" -> com.norsaria.util.Format.compact(balance(uuid, online));
            case "shards" -> String.valueOf(plugin.modules().isActive("tools")
                    ? com.norsaria.modules.tools.ToolsModule.shards(uuid) : 0L);

            case "kills" -> String.valueOf(user == null ? 0 : user.kills());
            case "deaths" -> String.valueOf(user == null ? 0 : user.deaths());
            case "kdr" -> String.valueOf(user == null ? 0.0 : user.kdr());
            // The streak is reported only while the player is online and otherwise reads 0.
            case "streak" -> String.valueOf(user != null && online != null ? user.streak() : 0);
            case "best_streak" -> String.valueOf(user == null ? 0 : user.bestStreak());

            case "playtime" -> com.norsaria.util.Format.time(user == null ? 0 : user.playtime());
            case "playtime_seconds" -> String.valueOf(user == null ? 0 : user.playtime());
            // Integer division truncates, so 7199 seconds gives 1.
            case "playtime_hours" -> String.valueOf(user == null ? 0 : user.playtime() / 3600);

            // Offline players show the default rank id because rank lookups need a live Player.
            case "rank" -> online == null ? defaultRank() : plugin.prefixes().rankId(online);
            case "rank_name" -> online == null ? defaultRank()
                    : styled(com.norsaria.modules.ranks.RanksModule.rankDisplayName(online));
            case "rank_prefix" -> online == null ? "" : styled(plugin.prefixes().prefix(online));
            case "tag" -> online == null ? "" : styled(com.norsaria.modules.ranks.RanksModule.tagOf(online));
            case "nick" -> nick(op, online);

            // The yes and no texts come from config under afk-yes and afk-no.
            case "afk" -> online != null && plugin.modules().isActive("essentials")
                    && com.norsaria.modules.essentials.EssentialsModule.isAfk(online)
                    ? opt("afk-yes", "Yes") : opt("afk-no", "No");
            case "combat" -> combat(online);
            // Negative remaining time is clamped to 0.
            case "combat_seconds" -> String.valueOf(online == null ? 0
                    : Math.max(0, plugin.combat().remaining(online)));

            case "homes" -> String.valueOf(homes.get(uuid, 0));
            case "homes_limit" -> online == null ? "0" : homesLimit(online);

            // Online players try the Player lookup first and fall back to the UUID lookup when it
            // is null or empty.
            case "team" -> orNone(online != null
                    ? first(teamName.call(online), teamNameByUuid.call(uuid))
                    : teamNameByUuid.call(uuid));
            case "team_tag" -> orNone(styled(online != null
                    ? first(teamTag.call(online), teamTagByUuid.call(uuid))
                    : teamTagByUuid.call(uuid)));
            // The claim is looked up at the player's current location, so it applies only when the
            // player is online.
            case "claim" -> orNone(online == null ? null : claimAt.call(online.getLocation()));

            // Index 0 holds wins and index 1 holds losses, as built in the constructor.
            case "duel_wins" -> String.valueOf(duels.get(uuid, new int[]{0, 0})[0]);
            case "duel_losses" -> String.valueOf(duels.get(uuid, new int[]{0, 0})[1]);

            default -> null;
        };
    }

    private User offlineUser(UUID uuid) {
        return offlineUsers.get(uuid, null);
    }

    /**
     * Online players with a loaded profile read the live balance; everyone else reads the cached
     * database value.
     */
    private double balance(UUID uuid, Player online) {
        User loaded = online == null ? null : plugin.users().getIfLoaded(uuid);
        return loaded != null ? loaded.balance() : offlineBalance.get(uuid, 0.0);
    }

    private String defaultRank() {
        com.norsaria.modules.ranks.RanksModule r = com.norsaria.modules.ranks.RanksModule.instance();
        return r == null ? "default" : r.defaultRankId();
    }

    private String nick(OfflinePlayer op, Player online) {
        // Offline players get their account name, or an empty string when none is known.
        if (online == null) {
            return op.getName() == null ? "" : op.getName();
        }
        String n = plugin.modules().isActive("essentials")
                ? com.norsaria.modules.essentials.EssentialsModule.nickname(online) : null;
        return n == null || n.isEmpty() ? online.getName() : n;
    }

    /**
     * The tagged template replaces {seconds}; 12 seconds left renders "12s" with the default
     * template.
     */
    private String combat(Player online) {
        long left = online == null ? 0 : plugin.combat().remaining(online);
        return left <= 0
                ? opt("combat-safe", "Safe")
                : opt("combat-tagged", "{seconds}s").replace("{seconds}", String.valueOf(left));
    }

    private String orNone(String value) {
        return value == null || value.isEmpty() ? opt("none", "") : value;
    }

    private static String first(String a, String b) {
        return a == null || a.isEmpty() ? b : a;
    }

    /**
     * The highest granted numeric limit wins and is then capped by max-limit, where 0 or less
     * means no cap. For example, limit.5 and limit.10 give 10, and a cap of 8 turns that into 8.
     * With no matching node the default-limit applies, 3 unless configured.
     */
    private String homesLimit(Player player) {
        com.norsaria.module.Module homes = plugin.modules().get("homes");
        if (homes == null || !homes.isEnabled()) {
            return "0";
        }
        FileConfiguration cfg = homes.config();
        int cap = cfg.getInt("max-limit", 5);
        if (cap <= 0) {
            cap = Integer.MAX_VALUE;
        }
        int limit;
        if (player.hasPermission("core.homes.unlimited")) {
            limit = Integer.MAX_VALUE;
        } else {
            int best = -1;
            // Iterates over a snapshot of the effective permissions.
            for (PermissionAttachmentInfo perm : java.util.List.copyOf(player.getEffectivePermissions())) {
                // Only nodes granted as true count toward the limit.
                if (!perm.getValue()) {
                    continue;
                }
                String node = perm.getPermission().toLowerCase(Locale.ROOT);
                if (!node.startsWith(HOMES_LIMIT_PREFIX)) {
                    continue;
                }
                String value = node.substring(HOMES_LIMIT_PREFIX.length());
                // An unlimited node ends the search, since nothing can exceed it.
                if (value.equals("unlimited") || value.equals("*")) {
                    best = Integer.MAX_VALUE;
                    break;
                }
                try {
                    // Non-numeric suffixes are skipped without changing the best value.
                    best = Math.max(best, Integer.parseInt(value));
                } catch (NumberFormatException ignored) {
                }
            }
            limit = best >= 0 ? best : cfg.getInt("default-limit", 3);
        }
        limit = Math.min(limit, cap);
        // An uncapped unlimited value displays as the infinity sign.
        return limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);
    }

    private String bridge(Player player, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        String ck = player.getUniqueId() + ":" + key;
        // On the main thread the render happens inline and also refreshes the cache for later
        // off-thread reads.
        if (org.bukkit.Bukkit.isPrimaryThread()) {
            String value = render(player, key);
            bridgeCache.put(ck, value);
            return value;
        }
        // Off-thread: render on the main thread and serve the last cached value meanwhile.
        if (bridgePending.add(ck) && plugin.isEnabled()) {
            try {
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    // Releasing the key before rendering lets the next off-thread request queue a
                    // fresh render.
                    bridgePending.remove(ck);
                    if (player.isOnline()) {
                        bridgeCache.put(ck, render(player, key));
                    }
                });
            } catch (Exception e) {
                // If scheduling fails the key is released so that a later call can retry.
                bridgePending.remove(ck);
            }
        }
        // Until the first main-thread render completes, an off-thread request returns an empty
        // string.
        return bridgeCache.getOrDefault(ck, "");
    }

    /**
     * A fresh resolver is built from the current settings for each call, and an unknown key yields
     * an empty string. The key is wrapped as a MiniMessage tag, and the result is flattened to
     * plain text. Any exception becomes an empty string.
     */
    private String render(Player player, String key) {
        try {
            net.kyori.adventure.text.minimessage.tag.resolver.TagResolver r =
                    com.norsaria.modules.scoreboard.Placeholders.of(player, settings);
            if (!r.has(key)) {
                return "";
            }
            return com.norsaria.text.Text.plain(
                    com.norsaria.text.Text.parseNoCaps("<" + key + ">", r));
        } catch (Exception e) {
            return "";
        }
    }
}
