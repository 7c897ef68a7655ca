package com.norsaria.modules.essentials;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Nicknames, built on the prefix module's name style. */
final class NickService implements Listener {

    /** User‑setting key holding the player's raw nickname input (may contain tags). */
    static final String NICK = "essentials.nick";
    /** User‑setting key holding the plain nickname (tags stripped), for lookups / uniqueness. */
    static final String NICK_PLAIN = "essentials.nick-plain";

    private final EssentialsModule module;
    private final NorsaRia plugin;

    /** A safe parser used to inspect / strip tags from input. Never resolves placeholders. */
    private final MiniMessage safe;

    NickService(EssentialsModule module) {
        this.module = module;
        this.plugin = module.plugin();
        // The parser is built once, so the decoration settings are read only when this service is
        // constructed.
        this.safe = buildParser();
    }

    void register() {
        module.register(this);
        module.cmd("nick", "core.nick").aliases("nickname")
                .executor(this::nick).completer(this::nickCompleter).register();
        module.cmd("realname", "core.realname")
                .executor(this::realname).completer((sender, args) -> args.length == 1 ? onlineNicks(sender) : List.of())
                .register();
    }

    /**
     * Only these tags are resolved by this parser. Stripping and tag detection depend on this set.
     */
    private MiniMessage buildParser() {
        TagResolver.Builder tags = TagResolver.builder()
                .resolver(StandardTags.color())
                .resolver(StandardTags.gradient())
                .resolver(StandardTags.rainbow())
                .resolver(StandardTags.reset());
        if (module.config().getBoolean("nick.allow-decorations", true)) {
            tags.resolver(StandardTags.decorations(TextDecoration.BOLD));
            tags.resolver(StandardTags.decorations(TextDecoration.ITALIC));
            tags.resolver(StandardTags.decorations(TextDecoration.UNDERLINED));
            tags.resolver(StandardTags.decorations(TextDecoration.STRIKETHROUGH));
            if (module.config().getBoolean("nick.allow-obfuscated", false)) {
                tags.resolver(StandardTags.decorations(TextDecoration.OBFUSCATED));
            }
        }
        return MiniMessage.builder().tags(tags.build()).build();
    }

    /** The plain (tag-stripped) nick of a player, or {@code null} if they have none set. */
    String plainNick(Player player) {
        // Null when the player has no nick.
        return plugin.users().get(player).setting(NICK_PLAIN);
    }

    /**
     * The nick rendered as a chat/tab-list component, wrapped in the player's name style like a
     * real name is. Hovering reveals the real username when configured. Returns the styled real
     * name when they have no nick.
     */
    Component nameComponent(Player player) {
        String nick = plugin.users().get(player).setting(NICK);
        if (nick == null || nick.isEmpty()) {
            return EssentialsModule.styledRealName(player);
        }

        Component body;
        // A nick with its own tags keeps its formatting. A plain nick takes the player's name
        // style instead.
        if (hasTags(nick)) {
            // Explicit colors win over the name style; reset italics like real names.
            body = safe.deserialize(nick).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
        } else {
            String style = plugin.prefixes().nameStyle(player);
            // The trailing reset keeps the style from running past the nick.
            body = style != null && !style.isEmpty()
                    ? Text.parseNoCaps(style + "<nick><reset>", Text.ph("nick", nick))
                    : Component.text(nick);
        }

        String prefix = module.config().getString("nick.prefix", "");
        // The prefix is added only when it is configured and non-empty.
        Component full = prefix != null && !prefix.isEmpty() ? Text.parseNoCaps(prefix).append(body) : body;
        if (module.config().getBoolean("nick.hover-real-name", true)) {
            full = full.hoverEvent(Text.parseNoCaps(module.raw("nick-hover"), Text.ph("player", player.getName())));
        }
        return full;
    }

    private boolean hasTags(String input) {
        // Input counts as tagged exactly when stripping changes it.
        return !safe.stripTags(input).equals(input);
    }

    // ------------------------------------------------------------------ command

    private void nick(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            module.usage(sender, "nick", label);
            return;
        }
        // A null target ends the command. The optional second argument names another player.
        Player target = module.targetOrSelf(sender, args, 1, "core.nick", "nick", label);
        if (target == null) {
            return;
        }

        String input = args[0];
        // These words, in any case, clear both the raw and the plain setting.
        if (input.equalsIgnoreCase("off") || input.equalsIgnoreCase("reset") || input.equalsIgnoreCase("clear")) {
            User user = plugin.users().get(target);
            user.setSetting(NICK, null);
            user.setSetting(NICK_PLAIN, null);
            module.refreshDisplayName(target);
            module.feedback(sender, target, "nick-removed", "nick");
            return;
        }

        boolean bypass = sender.hasPermission("core.nick.bypass");
        String plain = safe.stripTags(input);

        // Any recognised tag in the input needs the color permission.
        if (!plain.equals(input) && !sender.hasPermission("core.nick.color")) {
            module.fail(sender, "nick-no-color");
            return;
        }
        // This limit applies to the raw input including tags, before the plain-length check.
        int maxInput = module.config().getInt("nick.max-input-length", 256);
        if (input.length() > maxInput) {
            module.fail(sender, "nick-too-long", Text.ph("max", maxInput));
            return;
        }

        int min = module.config().getInt("nick.min-length", 3);
        int max = module.config().getInt("nick.max-length", 16);
        // Bypass skips the length range, but the blank check below still applies. For example,
        // "<red>" alone strips to an empty name.
        if (!bypass && (plain.length() < min || plain.length() > max)) {
            module.fail(sender, plain.length() < min ? "nick-too-short" : "nick-too-long", Text.ph("min", min), Text.ph("max", max));
            return;
        }
        if (plain.isBlank()) {
            module.fail(sender, "nick-too-short", Text.ph("min", min), Text.ph("max", max));
            return;
        }
        // Defaults to letters, digits and underscore. An empty pattern accepts everything, and so
        // does one that fails to compile.
        if (!bypass && !allowedCharacters(plain)) {
            module.fail(sender, "nick-invalid-characters");
            return;
        }
        if (!bypass && blocked(plain)) {
            module.fail(sender, "nick-blocked");
            return;
        }
        // Setting your exact, unstyled real name is rerun as "off", keeping any target argument.
        if (plain.equals(target.getName()) && plain.equals(input)) {
            // The nick is just their real name with no styling — treat as "off".
            nick(sender, label, args.length > 1 ? new String[]{"off", args[1]} : new String[]{"off"});
            return;
        }

        // Uniqueness: never impersonate, and never collide with another player's nick. Online
        // comparisons run on the main thread; offline data comes from the database.
        String lower = plain.toLowerCase(Locale.ROOT);
        // Changing only the case of the target's own name skips the online collision checks.
        if (!plain.equalsIgnoreCase(target.getName())) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.equals(target)) {
                    continue;
                }
                // Bypass allows an online player's name, but it does not get past the taken-nick
                // check below.
                if (online.getName().equalsIgnoreCase(plain) && !bypass) {
                    module.fail(sender, "nick-impersonation", Text.ph("nick", plain));
                    return;
                }
                String other = plainNick(online);
                if (other != null && other.equalsIgnoreCase(plain) && module.config().getBoolean("nick.unique", true)) {
                    module.fail(sender, "nick-taken", Text.ph("nick", plain));
                    return;
                }
            }
        }

        UUID targetId = target.getUniqueId();
        // Known names are checked only when enabled, when the sender is not bypassing, and when
        // the nick differs from the target's own name.
        boolean checkKnown = module.config().getBoolean("nick.block-known-names", true)
                && !bypass && !plain.equalsIgnoreCase(target.getName());
        boolean checkUnique = module.config().getBoolean("nick.unique", true);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The name is lowercased in SQL and lowercased with the root locale here, so the match
            // ignores case.
            boolean known = checkKnown && !plugin.database().query(
                    "SELECT 1 FROM users WHERE LOWER(name) = ? AND uuid != ? LIMIT 1",
                    rs -> 1, lower, targetId.toString()).isEmpty();
            // Finds other players whose stored plain nick matches, ignoring case.
            List<UUID> owners = checkUnique ? plugin.database().query(
                    "SELECT uuid FROM user_settings WHERE skey = ? AND LOWER(svalue) = ? AND uuid != ?",
                    rs -> UUID.fromString(rs.getString(1)), NICK_PLAIN, lower, targetId.toString()) : List.of();
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!module.isEnabled()) {
                    return;
                }
                if (known) {
                    module.fail(sender, "nick-impersonation", Text.ph("nick", plain));
                    return;
                }
                // Online owners are checked again against their current nick, since it may differ
                // from the row read.
                if (ownedByOthers(owners, lower)) {
                    module.fail(sender, "nick-taken", Text.ph("nick", plain));
                    return;
                }
                // If the target left during the checks, the nick is dropped with no message.
                if (!target.isOnline()) {
                    return;
                }
                apply(sender, target, input, plain);
            });
        });
    }

    /** Whether any of the given owners still holds the nick; offline owners count as holding it. */
    private boolean ownedByOthers(List<UUID> owners, String lower) {
        for (UUID owner : owners) {
            Player online = Bukkit.getPlayer(owner);
            if (online == null) {
                return true;
            }
            String current = plainNick(online);
            if (current != null && current.equalsIgnoreCase(lower)) {
                return true;
            }
        }
        return false;
    }

    private void apply(CommandSender sender, Player target, String input, String plain) {
        User user = plugin.users().get(target);
        // The raw input is kept for rendering, and the plain form for lookups and uniqueness.
        user.setSetting(NICK, input);
        user.setSetting(NICK_PLAIN, plain);
        module.refreshDisplayName(target);
        // Built after the refresh so the feedback shows the nick as it will appear.
        Component shown = nameComponent(target);
        module.feedback(sender, target, "nick-set", "nick", Text.ph("nick", shown));
        Fx.spawn(target.getLocation().add(0, 2.1, 0), Particle.WAX_ON, 12, 0.3, 0.5);
        module.particles(target, "nick");
    }

    private boolean allowedCharacters(String plain) {
        String regex = module.config().getString("nick.allowed-characters", "[A-Za-z0-9_]+");
        try {
            return regex == null || regex.isEmpty() || Pattern.compile(regex).matcher(plain).matches();
        } catch (PatternSyntaxException e) {
            return true;
        }
    }

    private boolean blocked(String plain) {
        String lower = plain.toLowerCase(Locale.ROOT);
        for (String word : module.config().getStringList("nick.blocked-words")) {
            // A blocked word matches anywhere in the nick, ignoring case. Empty entries are
            // skipped.
            if (!word.isEmpty() && lower.contains(word.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------- realname

    private void realname(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            module.usage(sender, "realname", label);
            return;
        }
        // Tags are stripped so a nick can be looked up as typed with its colors.
        String query = safe.stripTags(args[0]);

        // Online matches first.
        List<String> matches = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Hidden players are skipped so the answer doesn't reveal them.
            if (module.hiddenFrom(online, sender)) {
                continue;
            }
            String nick = plainNick(online);
            if (nick != null && nick.equalsIgnoreCase(query)) {
                matches.add(online.getName());
            }
        }
        // When someone online matches, the database is not queried.
        if (!matches.isEmpty()) {
            module.msg(sender, "realname", Text.ph("nick", query), Text.ph("player", String.join(", ", matches)));
            if (sender instanceof Player p) {
                module.play(p, "info");
            }
            return;
        }

        // Offline fallback.
        String lower = query.toLowerCase(Locale.ROOT);
        // Returns at most five real names.
        plugin.database().queryAsync(
                        "SELECT u.name FROM user_settings s JOIN users u ON u.uuid = s.uuid"
                                + " WHERE s.skey = ? AND LOWER(s.svalue) = ? LIMIT 5",
                        rs -> rs.getString(1), NICK_PLAIN, lower)
                .thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!module.isEnabled()) {
                        return;
                    }
                    if (rows.isEmpty()) {
                        module.fail(sender, "realname-none", Text.ph("nick", query));
                        return;
                    }
                    module.msg(sender, "realname", Text.ph("nick", query), Text.ph("player", String.join(", ", rows)));
                    if (sender instanceof Player p) {
                        module.play(p, "info");
                    }
                }));
    }

    // ---------------------------------------------------------------- completers / join

    private List<String> nickCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Offers your own name because choosing it is treated as "off".
            List<String> options = new ArrayList<>(List.of("off"));
            if (sender instanceof Player player) {
                options.add(player.getName());
            }
            return options;
        }
        return args.length == 2 && sender.hasPermission("core.nick.others")
                ? module.visibleNames(sender) : List.of();
    }

    private List<String> onlineNicks(CommandSender sender) {
        List<String> nicks = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (module.hiddenFrom(online, sender)) {
                continue;
            }
            String nick = plainNick(online);
            if (nick != null) {
                nicks.add(nick);
            }
        }
        return nicks;
    }

    /** Strips colors or removes the nick when the player lacks the permission for it, then refreshes the display name. */
    @EventHandler(priority = EventPriority.LOW)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        User user = plugin.users().get(player);
        String nick = user.setting(NICK);
        // Only the raw setting needs stripping, because the plain setting never holds tags.
        if (nick != null && hasTags(nick) && !player.hasPermission("core.nick.color")
                && module.config().getBoolean("nick.strip-colors-without-permission", true)) {
            user.setSetting(NICK, safe.stripTags(nick));
        }
        if (nick != null && !player.hasPermission("core.nick")
                && module.config().getBoolean("nick.remove-without-permission", false)) {
            user.setSetting(NICK, null);
            user.setSetting(NICK_PLAIN, null);
        }
        // Always refreshes so the display name is set on every join, even when nothing changed.
        module.refreshDisplayName(player);
    }
}
