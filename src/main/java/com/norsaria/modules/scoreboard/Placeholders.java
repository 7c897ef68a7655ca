package com.norsaria.modules.scoreboard;

import com.norsaria.NorsaRia;
import com.norsaria.modules.essentials.EssentialsModule;
import com.norsaria.modules.ranks.RanksModule;
import com.norsaria.modules.teams.TeamsModule;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;

import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * The scoreboard placeholder resolver. Every built-in value is a TagResolver tag, styled with parse()
 * rather than baked into a string. PlaceholderAPI (when present) is a per-line string pre-pass; anything
 * it returns with legacy colours is converted to MiniMessage so it still colours.
 */
public final class Placeholders {

    /**
     * Static helpers only; never instantiated.
     */
    private Placeholders() {}

    /** Timezone, formats and the combat/tps colour strings, resolved once per reload. */
    public record Settings(DateTimeFormatter date, DateTimeFormatter time, ZoneId zone,
                           String combatSafe, String combatFormat,
                           String tpsGood, String tpsMedium, String tpsBad) {
        public static Settings from(ConfigurationSection s) {
            // A missing section yields every default below; a blank timezone means the server's
            // own zone.
            String tz = s == null ? "" : s.getString("timezone", "");
            ZoneId zone;
            try {
                zone = (tz == null || tz.isEmpty()) ? ZoneId.systemDefault() : ZoneId.of(tz);
            } catch (Exception e) {
                zone = ZoneId.systemDefault();
            }
            return new Settings(
                    formatter(s == null ? null : s.getString("date-format"), "dd/MM/yyyy"),
                    formatter(s == null ? null : s.getString("time-format"), "HH:mm"),
                    zone,
                    s == null ? "<green>Safe" : s.getString("combat-safe", "<green>Safe"),
                    s == null ? "<red><seconds>s" : s.getString("combat-tagged", "<red><seconds>s"),
                    s == null ? "<green>" : s.getString("tps-colors.good", "<green>"),
                    s == null ? "<yellow>" : s.getString("tps-colors.medium", "<yellow>"),
                    s == null ? "<red>" : s.getString("tps-colors.bad", "<red>"));
        }

        /** An unparseable user pattern must not break the live updater — fall back to the default pattern. */
        private static DateTimeFormatter formatter(String pattern, String fallback) {
            try {
                // Locale.ENGLISH keeps month and day names the same whatever the server locale is.
                return DateTimeFormatter.ofPattern(pattern == null || pattern.isEmpty() ? fallback : pattern,
                        Locale.ENGLISH);
            } catch (IllegalArgumentException e) {
                return DateTimeFormatter.ofPattern(fallback, Locale.ENGLISH);
            }
        }

        public static Settings defaults() {
            return from(null);
        }
    }

    /** Built-in tag names — used by cheap substring detection to route a line to the pre-pass or the cache. */
    private static final Set<String> BUILT_IN = Set.of(
            "player", "name", "rank", "rank_name", "tag", "balance", "kills", "deaths", "kdr", "streak",
            "best_streak", "playtime", "online", "max_online", "ping", "world", "x", "y", "z", "tps", "date",
            "time", "combat", "sold", "team_tag");

    /** Plug-in registered resolvers: {@code name -> (player -> String | null)}. */
    private static final Map<String, Function<Player, String>> EXTRA = new ConcurrentHashMap<>();

    /** Registers (or overrides) an extra per-player placeholder usable as {@code <name>} in scoreboard lines. */
    public static void register(String name, Function<Player, String> value) {
        // Keys are stored lower-cased, so register and unregister ignore case. has() and value()
        // look names up as given, so only a lower-case tag reaches an extra.
        EXTRA.put(name.toLowerCase(Locale.ROOT), value);
    }

    public static void unregister(String name) {
        EXTRA.remove(name.toLowerCase(Locale.ROOT));
    }

    /** A tag resolver for the built-in placeholders plus any {@link #register registered} extras. */
    public static TagResolver of(Player player, Settings settings) {
        return new TagResolver() {
            @Override
            public Tag resolve(String name, ArgumentQueue args, Context ctx) {
                Component c = value(player, name, settings);
                return c == null ? null : Tag.selfClosingInserting(c);
            }

            @Override
            public boolean has(String name) {
                // This must agree with value(): a name accepted here but not handled there falls
                // through to the EXTRA lookup.
                return BUILT_IN.contains(name) || EXTRA.containsKey(name);
            }
        };
    }

    private static Component value(Player player, String name, Settings settings) {
        NorsaRia plugin = NorsaRia.get();
        // The user may not be loaded yet; every per-user stat below then shows 0.
        User user = plugin.users().getIfLoaded(player.getUniqueId());
        return switch (name) {
            case "player" -> Component.text(player.getName());
            case "name" -> styledName(player);
            case "rank" -> Text.parse(plugin.prefixes().prefix(player));
            case "rank_name" -> Text.parse(RanksModule.rankDisplayName(player));
            case "tag" -> Text.parse(RanksModule.tagOf(player));
            // An inactive teams module renders nothing rather than failing the line.
            case "team_tag" -> plugin.modules().isActive("teams")
                    ? Text.parse(TeamsModule.teamTag(player)) : Component.empty();
            case "balance" -> Component.text(plugin.economy().format(user == null ? 0 : user.balance()));
            case "kills" -> Component.text(user == null ? 0 : user.kills());
            case "deaths" -> Component.text(user == null ? 0 : user.deaths());
            // Printed as Double's default text, so 1.5 shows as "1.5" and one kill over three
            // deaths shows all its digits.
            case "kdr" -> Component.text(String.valueOf(user == null ? 0D : user.kdr()));
            case "streak" -> Component.text(user == null ? 0 : user.streak());
            case "best_streak" -> Component.text(user == null ? 0 : user.bestStreak());
            case "playtime" -> Component.text(Format.time(user == null ? 0 : user.playtime()));
            case "online" -> Component.text(visibleOnline(player));
            case "max_online" -> Component.text(Bukkit.getMaxPlayers());
            case "ping" -> Component.text(player.getPing());
            case "world" -> Component.text(player.getWorld().getName());
            case "x" -> Component.text(player.getLocation().getBlockX());
            case "y" -> Component.text(player.getLocation().getBlockY());
            case "z" -> Component.text(player.getLocation().getBlockZ());
            case "tps" -> tps(settings);
            case "date" -> Component.text(ZonedDateTime.now(settings.zone()).format(settings.date()));
            case "time" -> Component.text(ZonedDateTime.now(settings.zone()).format(settings.time()));
            case "combat" -> {
                long left = plugin.combat().remaining(player);
                yield left <= 0
                        ? Text.parse(settings.combatSafe())
                        : Text.parse(settings.combatFormat(), Text.ph("seconds", left));
            }
            case "sold" -> {
                // A registered "sold" resolver takes precedence over the stored total.
                Function<Player, String> custom = EXTRA.get("sold");
                if (custom != null) {
                    yield Text.parse(custom.apply(player));
                }
                // Without a registered resolver, the stored cumulative sell total is shown compacted.
                String raw = user == null ? null : user.setting("sell.earned");
                yield Component.text(raw == null ? "0" : compactNumber(raw));
            }
            default -> {
                Function<Player, String> custom = EXTRA.get(name);
                // String.valueOf turns a null result from an extra into the literal text "null".
                yield custom == null ? null : Text.parse(String.valueOf(custom.apply(player)));
            }
        };
    }

    /** Compacts a stored numeric string; a non-number passes through untouched. */
    private static String compactNumber(String raw) {
        try {
            // A value that parses as a double is compacted; any other string is returned
            // unchanged.
            return Format.compact(Double.parseDouble(raw));
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    private static Component tps(Settings settings) {
        // Bukkit's getTPS()[0] is the one-minute average. It is capped at 20 so a catch-up burst
        // never shows above 20.0.
        double tps = Math.min(20.0, Bukkit.getTPS()[0]);
        // Thresholds: 18 and above is good, 15 up to 18 is medium, below 15 is bad; e.g. 16.2
        // takes the medium colour.
        String color = tps >= 18 ? settings.tpsGood() : tps >= 15 ? settings.tpsMedium() : settings.tpsBad();
        // Locale.US forces a '.' decimal point, e.g. "19.7", regardless of the server locale.
        return Text.parseNoCaps(color + String.format(Locale.US, "%.1f", tps));
    }

    /**
     * The player's display name, styled. With the essentials module active its display name is used;
     * otherwise this plugin's own name style applies, parsed un-capped.
     */
    public static Component styledName(Player player) {
        // The essentials display name fully replaces this plugin's name style.
        if (NorsaRia.get().modules().isActive("essentials")) {
            return EssentialsModule.displayName(player);
        }
        String style = NorsaRia.get().prefixes().nameStyle(player);
        return style == null || style.isEmpty()
                ? Component.text(player.getName())
                : Text.parseNoCaps(style + player.getName() + "<reset>");
    }

    /**
     * Online count as seen by {@code viewer}: players the viewer cannot see are skipped, and so are
     * vanished players (a {@code vanished} metadata flag) unless the viewer may see vanished players.
     * Without a viewer every online player counts.
     */
    public static int visibleOnline(Player viewer) {
        int count = 0;
        for (Player other : Bukkit.getOnlinePlayers()) {
            // && binds tighter than ||. A player is skipped if the viewer cannot see them, or if
            // they are vanished and the viewer lacks core.vanish.see.
            if (viewer != null
                    && (!viewer.canSee(other) || isVanished(other) && !viewer.hasPermission("core.vanish.see"))) {
                continue;
            }
            count++;
        }
        return count;
    }

    public static boolean isVanished(Player player) {
        // Any true value under "vanished", from any plugin, marks the player as vanished.
        for (MetadataValue meta : player.getMetadata("vanished")) {
            if (meta.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cheap raw-line scan used to decide routing (cached static vs. live resolver pass) and to skip a
     * PlaceholderAPI string allocation on plain lines. Matches any {@code %} (PAPI) or a built-in /
     * registered {@code <tag>}.
     */
    public static boolean dynamic(String raw) {
        if (raw == null) {
            return false;
        }
        // Any '%' at all, even a lone one, routes the line to the live path; a false positive only
        // costs the cache.
        if (raw.indexOf('%') >= 0) {
            return true;
        }
        for (String tag : BUILT_IN) {
            // Only the bare "<tag>" form is detected, so a line using a tag with arguments is
            // treated as static and cached.
            if (raw.contains("<" + tag + ">")) {
                return true;
            }
        }
        for (String tag : EXTRA.keySet()) {
            if (raw.contains("<" + tag + ">")) {
                return true;
            }
        }
        return false;
    }

    /** Case-insensitive world match shared by layouts and disabled-worlds; a trailing {@code *} matches a prefix. */
    public static boolean worldMatches(String world, Iterable<String> patterns) {
        for (String pattern : patterns) {
            // A lone "*" matches every world; "world_*" matches "World_Nether" because both sides
            // are lower-cased.
            if (pattern.endsWith("*")) {
                if (world.toLowerCase(Locale.ROOT).startsWith(
                        pattern.substring(0, pattern.length() - 1).toLowerCase(Locale.ROOT))) {
                    return true;
                }
            } else if (pattern.equalsIgnoreCase(world)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tokens contain no spaces; text such as "% off" between two percent signs is not a token and
     * stays as written.
     */
    private static final Pattern PAPI_TOKEN = Pattern.compile("%[A-Za-z0-9_\\-:.,]+%");
    private static final Pattern LEGACY_AMP = Pattern.compile("&[0-9a-fk-orA-FK-OR]");

    /**
     * Substitutes PlaceholderAPI {@code %token%}s by resolving them one at a time instead of one whole-line
     * call, so a single bad token does not affect its siblings: a token whose resolution fails is kept
     * as itself. A resolved value that carries legacy colour codes is converted to MiniMessage.
     *
     * @param raw a single line
     */
    public static String papi(OfflinePlayer player, String raw) {
        if (raw == null || raw.indexOf('%') < 0) {
            return raw;
        }
        Method method = papiMethod();
        if (method == null) {
            return raw;
        }
        Matcher matcher = PAPI_TOKEN.matcher(raw);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String token = matcher.group();
            String value;
            try {
                // A null from PlaceholderAPI becomes the text "null".
                value = String.valueOf(method.invoke(null, player, token));
            } catch (Exception e) {
                value = token; // broken expression stays literal; it must not blank the rest of the line
            }
            if (value.indexOf('§') >= 0 || LEGACY_AMP.matcher(value).find()) {
                // Every '&' in such a value becomes '§' before parsing, so "&aHi" turns into green
                // "Hi" in MiniMessage form.
                Component legacy = LegacyComponentSerializer.legacySection()
                        .deserialize(value.replace('&', '§'));
                value = Text.mini().serialize(legacy);
            }
            // quoteReplacement keeps '$' and '\' in values literal instead of being read as group
            // references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static volatile boolean papiChecked;
    private static volatile Method papiMethod;

    private static Method papiMethod() {
        if (!papiChecked) {
            // The flag is set before the lookup, so a missing or failed API is not retried on
            // every line until resetPapi().
            papiChecked = true;
            // If PlaceholderAPI is not yet enabled at the first check, the result stays null until
            // the next reset.
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                try {
                    Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                    papiMethod = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
                } catch (Exception e) {
                    papiMethod = null;
                }
            }
        }
        return papiMethod;
    }

    /** Forces the PlaceholderAPI lookup to re-run on its next use. */
    public static void resetPapi() {
        // Both fields are cleared so the next papiMethod() call performs a full lookup again.
        papiChecked = false;
        papiMethod = null;
    }
}
