package com.norsaria.text;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Central text engine. All player-facing strings pass through here so they can
 * be styled with MiniMessage and, when enabled, small-caps converted.
 *
 * <p><b>Emojis</b> are defined as MiniMessage snippets in config and are
 * substituted before MiniMessage parsing, so their styling is preserved.
 * Unknown emoji names are left untouched.
 */
public final class Text {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final Pattern EMOJI = Pattern.compile(":([a-zA-Z0-9_+-]+):");

    private static Map<String, String> emojis = Map.of();
    private static boolean smallCaps = true;
    private static boolean uppercaseToo = true;
    private static String prefix = "";

    private Text() {
    }

    /** Reloads font + emoji settings from config. */
    public static void load(FileConfiguration config) {
        smallCaps = config.getBoolean("font.small-caps", true);
        uppercaseToo = config.getBoolean("font.convert-uppercase", true);
        prefix = config.getString("prefix", "");

        final Map<String, String> loaded = new LinkedHashMap<>();
        final ConfigurationSection list = config.getConfigurationSection("emojis.list");
        if (config.getBoolean("emojis.enabled", true) && list != null) {
            for (final String key : list.getKeys(false)) {
                loaded.put(key.toLowerCase(Locale.ROOT), list.getString(key, ""));
            }
        }
        emojis = Map.copyOf(loaded);
    }

    /** Applies emojis and (if enabled) small caps to a raw string. */
    public static String caps(final String raw) {
        final String withEmojis = emojis(raw);
        return smallCaps ? SmallCaps.convert(withEmojis, uppercaseToo) : SmallCaps.strip(withEmojis);
    }

    /** Replaces emoji tokens with their mapped MiniMessage snippets. */
    public static String emojis(final String raw) {
        if (raw == null || emojis.isEmpty() || raw.indexOf(':') < 0) {
            return raw;
        }
        final Matcher matcher = EMOJI.matcher(raw);
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            final String value = emojis.get(matcher.group(1).toLowerCase(Locale.ROOT));
            matcher.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(
                    value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Loaded emojis (name → raw definition). */
    public static Map<String, String> emojiList() {
        return emojis;
    }

    /** Parses a MiniMessage string into a Component with resolvers applied. */
    public static Component parse(final String raw, final TagResolver... resolvers) {
        // Disable italics unless they are set explicitly.
        return MM.deserialize(caps(raw == null ? "" : raw), resolvers)
                .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** Parses a list of MiniMessage lines. */
    public static List<Component> parse(final List<String> lines, final TagResolver... resolvers) {
        return lines.stream().map(line -> parse(line, resolvers)).toList();
    }

    /**
     * Parses a string without emojis or the small-caps font, removing any keep
     * markers first.
     */
    public static Component parseNoCaps(final String raw, final TagResolver... resolvers) {
        return MM.deserialize(raw == null ? "" : SmallCaps.strip(raw), resolvers);
    }

    /** Sends a prefixed message to a sender (player or console). */
    public static void send(final CommandSender to, final String raw, final TagResolver... resolvers) {
        if (raw == null || raw.isEmpty()) return;
        to.sendMessage(MM.deserialize(caps(prefix + raw), resolvers));
    }

    /** Sends a message without the prefix. */
    public static void sendPlain(final CommandSender to, final String raw, final TagResolver... resolvers) {
        if (raw == null || raw.isEmpty()) return;
        to.sendMessage(MM.deserialize(caps(raw), resolvers));
    }

    /** Sends an action bar to a player. */
    public static void actionBar(final Player player, final String raw, final TagResolver... resolvers) {
        if (raw == null || raw.isEmpty()) return;
        player.sendActionBar(MM.deserialize(caps(raw), resolvers));
    }

    /** Shows a title to a player. */
    public static void title(final Player player, final String title, final String subtitle, final int fadeIn, final int stay,
                             final int fadeOut, final TagResolver... resolvers) {
        player.showTitle(Title.title(
                MM.deserialize(caps(title == null ? "" : title), resolvers),
                MM.deserialize(caps(subtitle == null ? "" : subtitle), resolvers),
                Title.Times.times(Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L), Duration.ofMillis(fadeOut * 50L))));
    }

    /** Builds a placeholder resolver; components are inserted as-is, other values as unparsed text. */
    public static TagResolver ph(final String key, final Object value) {
        if (value instanceof Component component) {
            return Placeholder.component(key, component);
        }
        return Placeholder.unparsed(key, String.valueOf(value));
    }

    /** Builds a MiniMessage placeholder resolver (the value is itself MiniMessage). */
    public static TagResolver phParsed(final String key, final String miniMessage) {
        return Placeholder.component(key, MM.deserialize(caps(miniMessage)));
    }

    /** Serializes a component to plain text. */
    public static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public static String prefix() {
        return prefix;
    }

    public static MiniMessage mini() {
        return MM;
    }
}
