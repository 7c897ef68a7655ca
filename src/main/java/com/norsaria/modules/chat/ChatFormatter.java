/*
 * Builds the chat components for the chat module. message() cuts the raw text at item and name
 * tokens, styles the plain stretches by the sender's permissions and swaps matched tokens for item
 * or mention components, collecting the players it mentioned. line() then places that message into
 * the rank's format together with prefix, name, tags and separator. All configuration is read once
 * in the constructor into final fields, so a changed config needs a new instance. name() adds the
 * hover card built from the configured lines and the click action.
 */
package com.norsaria.modules.chat;

import com.norsaria.NorsaRia;
import com.norsaria.modules.ranks.RanksModule;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.modules.teams.TeamsModule;
import com.norsaria.text.Text;
import com.norsaria.user.User;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Renders the chat line — rank format, hover card, click-to-whisper, names, mentions and
 *  the item token. Everything here is format-only; filtering and ignoring live elsewhere. */
final class ChatFormatter {

    /** Result of {@link #message(Player, String, ItemStack)}. */
    record Parsed(Component message, Set<Player> mentioned) {}

    /** The {@code [item]}/{@code [i]} token, or a name with an optional leading "@". */
    private static final Pattern TOKENS =
            Pattern.compile("\\[(?:item|i)]|(?<![A-Za-z0-9_])@?[A-Za-z0-9_]{3,16}(?![A-Za-z0-9_])", Pattern.CASE_INSENSITIVE);
    /** A literal legacy colour code (&a) typed in a message. */
    private static final Pattern LEGACY = Pattern.compile("&[0-9a-fk-orA-FK-OR]");
    /** MiniMessage limited to colour, decoration, gradient, rainbow and reset tags. */
    private static final MiniMessage COLOR_ONLY = MiniMessage.builder()
            .tags(TagResolver.resolver(StandardTags.color(), StandardTags.decorations(),
                    StandardTags.gradient(), StandardTags.rainbow(), StandardTags.reset())).build();

    /**
     * Source of the config and of the sender's chat colour prefix through chatColor().
     */
    private final ChatModule module;
    /**
     * Keys are lowercased rank ids, so a config key "VIP" is stored as "vip"; ranks with no entry
     * use defaultFormat.
     */
    private final Map<String, String> formats = new HashMap<>();
    private final String defaultFormat;
    private final String separator;
    /**
     * An empty list turns the hover card off in name().
     */
    private final List<String> hoverLines;
    /**
     * An empty string turns the click action off; "<player>" is swapped by plain string
     * replacement, not by MiniMessage.
     */
    private final String nameClick;
    private final boolean mentionsEnabled;
    private final boolean mentionRequiresAt;
    private final String mentionFormat;
    private final boolean itemEnabled;
    private final String itemFormat;
    private final Placeholders.Settings settings;
    /**
     * Used for the first_join placeholder on the hover card.
     */
    private final DateTimeFormatter firstJoinFormat;

    ChatFormatter(ChatModule module) {
        this.module = module;
        ConfigurationSection config = module.config();
        ConfigurationSection byRank = config.getConfigurationSection("format.ranks");
        if (byRank != null) {
            for (String rank : byRank.getKeys(false)) formats.put(rank.toLowerCase(Locale.ROOT), byRank.getString(rank));
        }
        this.defaultFormat = config.getString("format.default", "<rank><name><tag><separator><message>");
        this.separator = config.getString("format.separator", " <dark_gray>»</dark_gray> ");
        this.hoverLines = config.getStringList("format.hover");
        this.nameClick = config.getString("format.name-click", "/msg <player> ");
        this.mentionsEnabled = config.getBoolean("mentions.enabled", true);
        this.mentionRequiresAt = config.getBoolean("mentions.require-at", false);
        this.mentionFormat = config.getString("mentions.format", "<yellow>@<player></yellow>");
        this.itemEnabled = config.getBoolean("item.enabled", true);
        this.itemFormat = config.getString("item.format", "<item><gray> x<amount>");
        this.settings = Placeholders.Settings.from(config.getConfigurationSection("placeholders"));
        DateTimeFormatter fmt;
        try {
            // An invalid configured pattern makes ofPattern throw, and the default pattern is used
            // instead.
            fmt = DateTimeFormatter.ofPattern(config.getString("format.first-join-date", "dd MMM yyyy"), Locale.ENGLISH);
        } catch (IllegalArgumentException e) {
            fmt = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
        }
        // A zone is required because an Instant has no day, month or year fields; without it
        // formatting a date pattern would throw.
        this.firstJoinFormat = fmt.withZone(ZoneId.systemDefault());
    }

    /** Replace mentions/item tokens with live components and style the message itself. */
    Parsed message(Player sender, String raw, ItemStack item) {
        // Lowercased names of players the sender can mention, leaving out the sender, hidden and
        // vanished players. The map stays empty when mentions are off or the sender lacks the
        // permission, which skips name matching entirely.
        Map<String, Player> online = new HashMap<>();
        if (mentionsEnabled && sender.hasPermission("core.chat.mention")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p != sender && sender.canSee(p) && !Placeholders.isVanished(p)) {
                    online.put(p.getName().toLowerCase(Locale.ROOT), p);
                }
            }
        }
        // Air or a missing item disables the token, so "[item]" is then left as typed.
        boolean shareItem = itemEnabled && item != null && !item.getType().isAir()
                && sender.hasPermission("core.chat.item");

        // Keeps the order of first mention and drops repeats of the same player.
        Set<Player> mentioned = new LinkedHashSet<>();
        List<Component> parts = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        Matcher matcher = TOKENS.matcher(raw);
        // End of the last replaced token; everything from here to the next replacement is styled
        // as one piece.
        int last = 0;
        boolean itemUsed = false;
        while (matcher.find()) {
            String token = matcher.group();
            Component replacement = null;
            // Only the first item token is replaced; later ones stay as text.
            if (token.startsWith("[")) {
                if (shareItem && !itemUsed) {
                    replacement = itemComponent(item);
                    itemUsed = true;
                }
            } else if (!online.isEmpty()) {
                boolean at = token.startsWith("@");
                // For "@Steve", at is true and the lookup uses "steve".
                String name = at ? token.substring(1) : token;
                Player target = online.get(name.toLowerCase(Locale.ROOT));
                // A bare name counts only when require-at is off; "@" plus a name counts either
                // way.
                if (target != null && (at || !mentionRequiresAt)) {
                    replacement = Text.parse(mentionFormat,
                            Text.ph("player", target.getName()), Text.ph("name", Placeholders.styledName(target)));
                    mentioned.add(target);
                }
            }
            // Unreplaced tokens are not copied here; they stay inside the span from last and are
            // added with the next styled piece.
            if (replacement == null) continue; // leave the text as typed
            buffer.append(raw, last, matcher.start());
            // Each piece is styled on its own, so formatting typed before a replacement does not
            // carry on after it.
            if (!buffer.isEmpty()) parts.add(style(sender, buffer.toString()));
            buffer.setLength(0);
            parts.add(replacement);
            last = matcher.end();
        }
        // The tail after the last replacement; with no replacements this is the whole message as
        // one piece.
        buffer.append(raw.substring(last));
        if (!buffer.isEmpty()) parts.add(style(sender, buffer.toString()));
        return new Parsed(Component.empty().children(parts), mentioned);
    }

    /** Style a raw message by permission:
     *  format → the full MiniMessage + emoji pipeline;
     *  colour → &codes and colour-only MiniMessage tags;
     *  neither → tags escaped. Everything is prefixed with the sender's own chat colour. */
    Component style(Player sender, String message) {
        // The colour prefix is a MiniMessage string placed before the message and parsed with it.
        String color = module.chatColor(sender);
        boolean emoji = sender.hasPermission("core.chat.emoji");
        // Checked before the colour permission, so holding both gives the full pipeline.
        if (sender.hasPermission("core.chat.format")) {
            return Text.parseNoCaps(color + (emoji ? Text.emojis(message) : message));
        }
        if (sender.hasPermission("core.chat.color")) {
            // &codes become MiniMessage colour tags; only colour-type tags are then parsed.
            String mini = LEGACY.matcher(message).find()
                    ? MiniMessage.miniMessage().serialize(LegacyComponentSerializer.legacyAmpersand().deserialize(message))
                    : message;
            if (emoji) {
                // The message is first limited to colour tags and serialized back, then emojis are
                // added and parsed; the colour prefix is added after that limiting step, so it is
                // not limited.
                return Text.parseNoCaps(color + Text.emojis(Text.mini().serialize(COLOR_ONLY.deserialize(mini))));
            }
            // Here the prefix is parsed through COLOR_ONLY as well, so only its colour-type tags
            // take effect.
            return COLOR_ONLY.deserialize(color + mini);
        }
        // Without either permission, typed tags are escaped and show literally, while the prefix
        // is still parsed.
        String safe = Text.mini().escapeTags(message);
        return Text.parseNoCaps(color + (emoji ? Text.emojis(safe) : safe));
    }

    private Component itemComponent(ItemStack item) {
        return Text.parse(itemFormat, Text.ph("item", item.displayName()), Text.ph("amount", item.getAmount()));
    }

    /** The full chat line for a viewer-unaware render. */
    Component line(Player sender, Component message) {
        // Lowercased to match the keys stored in formats.
        String group = NorsaRia.get().prefixes().rankId(sender).toLowerCase(Locale.ROOT);
        String format = formats.getOrDefault(group, defaultFormat);
        return Text.parse(format,
                Text.ph("rank", Text.parse(NorsaRia.get().prefixes().prefix(sender))),
                Text.ph("name", name(sender)),
                Text.ph("player", sender.getName()),
                Text.ph("tag", Text.parse(RanksModule.tagOf(sender))),
                Text.ph("team_tag", NorsaRia.get().modules().isActive("teams")
                        ? Text.parse(TeamsModule.teamTag(sender)) : Component.empty()),
                Text.ph("separator", Text.parse(separator)),
                Text.ph("message", message));
    }

    /** Name with the profile hover card and click-to-whisper applied. */
    Component name(Player player) {
        Component name = Placeholders.styledName(player);
        if (!hoverLines.isEmpty()) {
            name = name.hoverEvent(HoverEvent.showText(card(player)));
        }
        if (!nameClick.isEmpty()) {
            // suggestCommand fills the viewer's chat box with the text without sending it.
            name = name.clickEvent(ClickEvent.suggestCommand(nameClick.replace("<player>", player.getName())));
        }
        return name;
    }

    private Component card(Player player) {
        // An unloaded user shows "?" as the first join date.
        User loaded = NorsaRia.get().users().getIfLoaded(player.getUniqueId());
        TagResolver tags = TagResolver.resolver(Placeholders.of(player, settings),
                Text.ph("first_join", loaded == null ? "?"
                        : firstJoinFormat.format(Instant.ofEpochMilli(loaded.firstJoin()))));
        List<Component> lines = new ArrayList<>();
        // Every hover line is parsed with the same resolver, and the lines are joined with
        // newlines.
        for (String line : hoverLines) lines.add(Text.parse(line, tags));
        return Component.join(JoinConfiguration.newlines(), lines);
    }
}
