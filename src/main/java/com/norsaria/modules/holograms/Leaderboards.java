/*
 * Builds ranked stat lists for leaderboard holograms and turns them into hologram lines.
 * refreshAll finds the largest requested size for each parsed type across stored holograms and
 * calls refresh for each. refresh records online players' live values on the calling thread and
 * runs a type-specific SQL query asynchronously. Back on the main thread it merges database rows
 * with those live values, caches the top entries and a timestamp, and asks the renderer to redraw.
 * lines reads only this cache, so a board shows its loading line until a refresh lands; clear
 * empties all three shared collections.
 */
package com.norsaria.modules.holograms;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The leaderboard sub-system: loads top-N stats from the database, merges
 * online players' live figures in, caches the result, and renders it.
 */
final class Leaderboards {

    /**
     * Leaderboard types; custom leaderboards can be built on any of these keys.
     */
    enum Type {
        /**
         * Types with a null column get a dedicated query in sql. Types with a null live function
         * are ranked from database rows alone, with no online values merged in.
         */
        BALANCE("balance", "users", null, "balance", User::balance),
        SHARDS("shards", "tools_shards", "tools", null, null),
        KILLS("kills", "users", null, "kills", User::kills),
        DEATHS("deaths", "users", null, "deaths", User::deaths),
        KDR("kdr", "users", null, null, User::kdr),
        PLAYTIME("playtime", "users", null, "playtime", User::playtime),
        BEST_STREAK("best_streak", "users", null, "best_streak", User::bestStreak),
        DUELS_WINS("duels_wins", "duels_stats", "duels", null, null),
        TEAM_LEVEL("team_level", "teams_teams", "teams", null, null);

        final String key;
        /** Table the stat is stored in. */
        final String table;
        /**
         * The module whose tables back this leaderboard, or null when it is
         * always available.
         */
        final String module;
        /** Column of the users table ranked by the generic query, or null when the query is specific. */
        final String column;
        /** Live value of an online player for this stat, or null when DB-only. */
        final ToDoubleFunction<User> live;

        Type(String key, String table, String module, String column, ToDoubleFunction<User> live) {
            this.key = key;
            this.table = table;
            this.module = module;
            this.column = column;
            this.live = live;
        }

        /** Resolve a key (lenient about case, dashes, and aliases). */
        static Type parse(String input) {
            if (input == null) return null;
            String key = input.toLowerCase(Locale.ROOT).replace('-', '_');
            for (Type type : values()) {
                if (type.key.equals(key)) return type;
            }
            return switch (key) {
                case "money", "baltop" -> BALANCE;
                case "duels", "wins", "duel_wins" -> DUELS_WINS;
                case "team", "teams", "team_levels", "teamlevel" -> TEAM_LEVEL;
                case "streak", "beststreak" -> BEST_STREAK;
                case "time", "play_time" -> PLAYTIME;
                default -> null;
            };
        }
    }

    record Entry(UUID uuid, String name, double value) {
    }

    private final HologramsModule module;
    /**
     * Latest merged, sorted and truncated entries per type; written only in the main-thread
     * callback of refresh.
     */
    private final Map<Type, List<Entry>> results = new ConcurrentHashMap<>();
    /**
     * Epoch millis when each type's result was last applied, shown through the <updated>
     * placeholder.
     */
    private final Map<Type, Long> updated = new ConcurrentHashMap<>();
    /**
     * Types whose query is in flight; refresh adds to it and the callback removes from it, so each
     * type runs at most one query at a time.
     */
    private final Set<Type> loading = ConcurrentHashMap.newKeySet();

    Leaderboards(HologramsModule module) {
        this.module = module;
    }

    private ConfigurationSection cfg() {
        ConfigurationSection section = module.config().getConfigurationSection("leaderboards");
        // Creates an empty section when it is absent, so callers always get a non-null section and
        // fall back to their defaults.
        return section == null ? module.config().createSection("leaderboards") : section;
    }

    /** Whether the module backing the stat is active (or none is needed). */
    boolean available(Type type) {
        return type.module == null || module.plugin().modules().isActive(type.module);
    }

    static List<String> keys() {
        return java.util.Arrays.stream(Type.values()).map(type -> type.key).toList();
    }

    /** Refresh every leaderboard the current holograms actually display. */
    void refreshAll() {
        // Keeps the largest size per type: two KILLS holograms of size 5 and 10 give one refresh
        // with 10.
        Map<Type, Integer> needed = new java.util.HashMap<>();
        for (Hologram hologram : module.storage().all()) {
            Type type = Type.parse(hologram.leaderboard);
            if (type != null) needed.merge(type, hologram.leaderboardSize, Math::max);
        }
        needed.forEach(this::refresh);
    }

    /** Re-query one leaderboard; the DB read runs async, the result is applied on the main thread. */
    void refresh(Type type, int requested) {
        // An unavailable type is never queried, and lines shows the unavailable message for it
        // instead. A false result from add means a query is already running, so this call is
        // dropped.
        if (!available(type) || !loading.add(type)) return;
        // Rescans the holograms so a direct call with a smaller request still fetches enough rows
        // for the largest board of this type.
        int size = requested;
        for (Hologram hologram : module.storage().all()) {
            if (Type.parse(hologram.leaderboard) == type) size = Math.max(size, hologram.leaderboardSize);
        }
        int top = size;
        NorsaRia plugin = module.plugin();
        Map<UUID, Entry> online = new HashMap<>();
        // The same threshold filters online players here and is bound as the first SQL parameter
        // for KDR, so live and stored entries follow one rule.
        int minKills = cfg().getInt("kdr-min-kills", 10);
        if (type.live != null) {
            for (User user : plugin.users().online()) {
                if (type == Type.KDR && user.kills() < minKills) continue;
                online.put(user.uuid(), new Entry(user.uuid(), user.name(), type.live.applyAsDouble(user)));
            }
        }
        // Over-fetches because each online player may duplicate a database row and each excluded
        // name may be dropped in merge. For example, size 10 with 3 online players and 2 excluded
        // names gives LIMIT 15.
        int limit = size + online.size() + cfg().getStringList("exclude").size();
        plugin.database().queryAsync(sql(type),
                rs -> {
                    String raw = rs.getString(1);
                    UUID uuid;
                    // The first column is not always a UUID; TEAM_LEVEL selects id. Text that does
                    // not parse becomes a name-based UUID of its UTF-8 bytes, so it can still key
                    // the merge map.
                    try {
                        uuid = UUID.fromString(raw);
                    } catch (IllegalArgumentException oldId) {
                        uuid = UUID.nameUUIDFromBytes(String.valueOf(raw).getBytes(StandardCharsets.UTF_8));
                    }
                    return new Entry(uuid, rs.getString(2), rs.getDouble(3));
                },
                params(type, limit, minKills)).thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () -> {
            // Cleared before the enabled check, so a later refresh can start even when this result
            // is discarded.
            loading.remove(type);
            if (!module.isEnabled()) return;
            results.put(type, merge(rows, online, top));
            updated.put(type, System.currentTimeMillis());
            module.renderer().refreshLeaderboards(type);
        }));
    }

    /**
     * For KDR, a player with zero deaths ranks by raw kills, and the CAST avoids integer division.
     * The default branch splices the enum's own column name into the query.
     */
    private static String sql(Type type) {
        return switch (type) {
            case SHARDS -> "SELECT s.uuid, u.name, s.shards FROM tools_shards s "
                    + "LEFT JOIN users u ON u.uuid = s.uuid WHERE s.shards > 0 "
                    + "ORDER BY s.shards DESC LIMIT ?";
            case KDR ->
                    "SELECT uuid, name, (CASE WHEN deaths = 0 THEN kills ELSE CAST(kills AS REAL) / deaths END) AS v "
                            + "FROM users WHERE kills >= ? AND kills > 0 ORDER BY v DESC LIMIT ?";
            case DUELS_WINS ->
                    "SELECT uuid, name, wins FROM duels_stats WHERE wins > 0 ORDER BY wins DESC LIMIT ?";
            case TEAM_LEVEL ->
                    "SELECT id, name, level FROM teams_teams ORDER BY level DESC, xp DESC LIMIT ?";
            default -> "SELECT uuid, name, " + type.column + " FROM users WHERE " + type.column
                    + " > 0 ORDER BY " + type.column + " DESC LIMIT ?";
        };
    }

    /**
     * The order must match the placeholders: for KDR the minimum kills come first, then the limit.
     */
    private static Object[] params(Type type, int limit, int minKills) {
        return type == Type.KDR ? new Object[]{minKills, limit} : new Object[]{limit};
    }

    /**
     * Rows go in first in database order, then putAll overwrites them with live values for the
     * same UUID and adds online players missing from the rows. For example, a database A=50, B=40
     * with B online at 60 yields B 60, A 50. Entries with a value of zero or less, or with an
     * excluded name (case-insensitive), are dropped. The stable sort keeps insertion order on
     * ties.
     */
    private List<Entry> merge(List<Entry> rows, Map<UUID, Entry> online, int size) {
        Map<UUID, Entry> all = new LinkedHashMap<>();
        for (Entry row : rows) all.put(row.uuid(), row);
        all.putAll(online); // live values for players that are online right now
        Set<String> excluded = new HashSet<>();
        for (String name : cfg().getStringList("exclude")) excluded.add(name.toLowerCase(Locale.ROOT));
        List<Entry> sorted = new ArrayList<>();
        for (Entry entry : all.values()) {
            if (entry.value() <= 0) continue;
            if (entry.name() != null && excluded.contains(entry.name().toLowerCase(Locale.ROOT))) continue;
            sorted.add(entry);
        }
        sorted.sort((a, b) -> Double.compare(b.value(), a.value()));
        // Copies the sublist so the cached list does not keep a view over the full sorted list.
        return sorted.size() > size ? new ArrayList<>(sorted.subList(0, size)) : sorted;
    }

    /**
     * Build a leaderboard slot's lines: optional icon, a configurable header,
     * one line per rank (empty ranks padded), and a configurable footer.
     */
    List<HoloLine> lines(Hologram holo) {
        ConfigurationSection c = cfg();
        Type type = Type.parse(holo.leaderboard);
        List<HoloLine> lines = new ArrayList<>();
        if (type == null) {
            lines.add(HoloLine.text(c.getString("unknown-type", "<red>Unknown leaderboard: <type>"),
                    Text.ph("type", holo.leaderboard)));
            return lines;
        }

        ConfigurationSection t = c.getConfigurationSection("types." + type.key);
        String title = t == null ? Format.pretty(type.key) : t.getString("title", Format.pretty(type.key));
        String icon = t == null ? null : t.getString("icon");
        Long stamp = updated.get(type);
        // Shows "-" until the first refresh for this type has been applied.
        String updatedAt = stamp == null ? "-"
                : timeFormat().format(java.time.Instant.ofEpochMilli(stamp));
        TagResolver header = TagResolver.resolver(
                Text.ph("title", title),
                Text.ph("type", Format.pretty(type.key)),
                Text.ph("size", holo.leaderboardSize),
                Text.ph("minutes", refreshMinutes()),
                Text.ph("updated", updatedAt));

        if (c.getBoolean("show-icon", true) && icon != null && !icon.isEmpty() && !icon.equalsIgnoreCase("none")) {
            lines.add(HoloLine.parse("#item:" + icon, null, null));
        }
        for (String line : c.getStringList("header")) {
            // <title> is replaced as text, and the other placeholders resolve through the header
            // resolver.
            lines.add(HoloLine.text(line.replace("<title>", title), header));
        }

        if (!available(type)) {
            lines.add(HoloLine.text(c.getString("unavailable", "<red>Needs the <module> module"),
                    Text.ph("module", type.module)));
        } else if (!results.containsKey(type)) {
            lines.add(HoloLine.text(c.getString("loading", "<gray>Loading..."), header));
        } else {
            List<Entry> entries = results.getOrDefault(type, List.of());
            String valueFormat = t == null ? "<white><value>" : t.getString("value", "<white><value>");
            String row = c.getString("entry", "<color><b>#<position></b> <white><player> <dark_gray>- <value>");
            String empty = c.getString("empty-entry", "<dark_gray>#<position> <gray>---");
            boolean pad = c.getBoolean("pad-empty", true);
            // With size 10 and 4 entries, padding gives 4 ranked rows plus 6 empty rows; without
            // padding only the 4 ranked rows appear.
            int count = pad ? holo.leaderboardSize : Math.min(holo.leaderboardSize, entries.size());
            for (int i = 0; i < count; i++) {
                int position = i + 1;
                String color = color(c, position);
                if (i >= entries.size()) {
                    // <color> is replaced as raw text before parsing, so a configured colour can
                    // be any tag string.
                    lines.add(HoloLine.text(empty.replace("<color>", color),
                            Text.ph("position", Integer.valueOf(position))));
                    continue;
                }
                Entry entry = entries.get(i);
                String name = entry.name() == null || entry.name().isEmpty()
                        ? c.getString("unknown-name", "Unknown") : entry.name();
                // The number is formatted first and then wrapped in the per-type value template,
                // so the row receives a ready component.
                Component value = Text.parse(valueFormat, Text.ph("value", formatValue(type, entry.value())));
                lines.add(HoloLine.text(row.replace("<color>", color), TagResolver.resolver(
                        Text.ph("position", Integer.valueOf(position)), Text.ph("player", Component.text(name)),
                        Text.ph("value", value))));
            }
            // Only unpadded boards need this line; padded ones already show empty rows.
            if (entries.isEmpty() && !pad) {
                lines.add(HoloLine.text(c.getString("no-entries", "<gray>No players yet"), header));
            }
        }

        for (String line : c.getStringList("footer")) {
            lines.add(HoloLine.text(line.replace("<title>", title), header));
        }
        return lines;
    }

    private static String color(ConfigurationSection c, int position) {
        // Looks up an exact rank key such as position-colors.1, then position-colors.other, then
        // gray.
        String specific = c.getString("position-colors." + position);
        return specific != null ? specific : c.getString("position-colors.other", "<gray>");
    }

    private String formatValue(Type type, double value) {
        boolean compact = cfg().getBoolean("compact-numbers", true);
        return switch (type) {
            case BALANCE -> module.plugin().economy().format(value);
            case KDR -> String.format(Locale.US, "%.2f", value);
            case PLAYTIME -> Format.time((long) value);
            default -> compact ? Format.compact(value) : Format.number(value);
        };
    }

    /**
     * An empty or invalid zone falls back to the system default, and an invalid pattern falls back
     * to HH:mm. The formatter is rebuilt on every call, so config changes apply without a reload.
     */
    private java.time.format.DateTimeFormatter timeFormat() {
        String pattern = module.config().getString("placeholders.time-format", "HH:mm");
        String zone = module.config().getString("placeholders.timezone", "");
        java.time.ZoneId timeZone;
        try {
            timeZone = zone != null && !zone.isEmpty()
                    ? java.time.ZoneId.of(zone) : java.time.ZoneId.systemDefault();
        } catch (Exception bad) {
            timeZone = java.time.ZoneId.systemDefault();
        }
        try {
            return java.time.format.DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).withZone(timeZone);
        } catch (IllegalArgumentException bad) {
            return java.time.format.DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH).withZone(timeZone);
        }
    }

    int refreshMinutes() {
        // Clamped to at least 1 minute, so zero or negative config values still yield a usable
        // interval.
        return Math.max(1, cfg().getInt("refresh-minutes", 5));
    }

    /**
     * Clearing loading lets the next refresh start at once, even if an earlier query has not
     * returned.
     */
    void clear() {
        results.clear();
        updated.clear();
        loading.clear();
    }
}
