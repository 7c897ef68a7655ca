/*
 * Registers the moderation commands through the module's command builder and implements their
 * executors and tab completers. Most executors follow the same path: raw arguments become an Args
 * with the -s flag removed, the input is checked, the target is found through module.resolve,
 * staff protection is checked with module.blocked, and the reason is built by reason() before
 * module.punisher() issues or revokes. Storage lookups go through module.storage(), and some
 * results only arrive through module.sync callbacks before any message is sent. Permissions follow
 * core.moderation.<command>, and the completers draw on online players, configured presets and
 * active bans and mutes.
 */
package com.norsaria.modules.moderation;

import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;

/**
 * Registers and handles the moderation commands.
 */
final class PunishCommands {

    /**
     * Matched case-insensitively both in Args.of and in reasonOptions. It is removed wherever it
     * appears, so "-s" can never become part of a reason.
     */
    private static final String SILENT = "-s";

    /**
     * Owns config, storage, punisher, menus, messages and sounds; every command here delegates to
     * it.
     */
    private final ModerationModule module;

    PunishCommands(ModerationModule module) {
        this.module = module;
    }

    /** Command arguments with the {@code -s} silent flag extracted. */
    private record Args(List<String> words, boolean silent) {

        /**
         * Any casing of -s sets silent and is dropped, and empty tokens such as those from doubled
         * spaces are skipped. For example, ["Steve", "-S", "spam", ""] gives words [Steve, spam]
         * with silent true.
         */
        static Args of(String[] raw) {
            List<String> words = new ArrayList<>();
            boolean silent = false;
            for (String word : raw) {
                if (word.equalsIgnoreCase(SILENT)) {
                    silent = true;
                } else if (!word.isEmpty()) {
                    words.add(word);
                }
            }
            return new Args(words, silent);
        }

        List<String> from(int index) {
            // Returns a subList view of the remaining words, or an empty list once index passes
            // the end, so callers never bounds-check. With words [Steve], from(1) is empty, and
            // reason() then falls back to the default reason.
            return index >= words.size() ? List.of() : words.subList(index, words.size());
        }
    }

    /** The outcome of parsing a reason argument. */
    private record Reason(String text, String presetDuration) {
    }

    /**
     * Each command's permission is core.moderation.<name>, shared by its aliases. The unban and
     * unmute completers offer names only for the first argument and then only -s.
     */
    void register() {
        reg("ban", "Ban a player", this::ban, this::playerReasonCompleter);
        reg("tempban", "Temporarily ban a player", this::tempban, this::durationCompleter);
        reg("ipban", "Ban a player's IP address", this::ipban, this::playerReasonCompleter,
                "banip");
        reg("unban", "Unban a player or IP", this::unban,
                (sender, args) -> args.length == 1 ? bannedNames() : List.of(SILENT), "pardon");
        reg("kick", "Kick a player", this::kick, this::playerReasonCompleter);
        // The kickall completer ignores argument position and always offers the presets that apply
        // to kicks.
        reg("kickall", "Kick every player", this::kickall,
                (sender, args) -> presetNames("kick"));
        reg("mute", "Mute a player", this::mute, this::playerReasonCompleter);
        reg("tempmute", "Temporarily mute a player", this::tempmute, this::durationCompleter);
        reg("unmute", "Unmute a player", this::unmute,
                (sender, args) -> args.length == 1 ? mutedNames() : List.of(SILENT));
        reg("warn", "Warn a player", this::warn, this::playerReasonCompleter);
        reg("warnings", "List a player's warnings", this::warnings,
                (sender, args) -> args.length == 1 ? CoreCommand.players() : List.of(), "warns");
        reg("unwarn", "Remove a warning", this::unwarn,
                (sender, args) -> args.length == 1 ? CoreCommand.players()
                        : args.length == 2 ? List.of("all") : List.of(), "delwarn");
        reg("checkban", "Check a player's punishments", this::checkban,
                (sender, args) -> args.length == 1 ? withBanned(CoreCommand.players()) : List.of(),
                "baninfo", "checkmute");
        // history and banlist are built directly rather than through reg because they need
        // playerOnly; both executors cast the sender to Player.
        module.cmd("history").aliases("hist", "punishments").permission("core.moderation.history")
                .playerOnly().description("Punishment history of a player").executor(this::history)
                .completer((sender, args) -> args.length == 1
                        ? withBanned(CoreCommand.players()) : List.of())
                .register();
        module.cmd("banlist").aliases("bans").permission("core.moderation.banlist").playerOnly()
                .description("Every active ban")
                .executor((sender, label, args) -> module.menus().openBanlist((Player) sender))
                .completer((sender, args) -> List.of()).register();
    }

    /**
     * The permission comes from the primary name only, so an alias such as pardon checks
     * core.moderation.unban.
     */
    private void reg(String name, String description, CoreCommand.Executor executor,
                     CoreCommand.Completer completer, String... aliases) {
        module.cmd(name).aliases(aliases).permission("core.moderation." + name)
                .description(description).executor(executor).completer(completer).register();
    }

    // region Punishments

    /** {@code /ban <player> [reason] [-s]}. */
    private void ban(CommandSender sender, String label, String[] raw) {
        // A plain ban gets its duration only from a matching preset; otherwise presetDuration
        // yields 0, the value temp treats as permanent.
        Args args = Args.of(raw);
        if (args.words().isEmpty()) {
            usage(sender, "ban", label);
            return;
        }
        module.resolve(sender, args.words().get(0), false, target -> {
            if (module.blocked(sender, target)) {
                return;
            }
            Reason reason = reason(args.from(1), "ban");
            long duration = presetDuration(reason);
            module.punisher().issue(module.staff(sender), sender, PunishmentType.BAN, target,
                    reason.text(), duration, args.silent());
        });
    }

    /** {@code /tempban <player> <duration|perm> [reason] [-s]}. */
    private void tempban(CommandSender sender, String label, String[] raw) {
        temp(sender, label, raw, PunishmentType.BAN, "tempban", "ban");
    }

    /** {@code /tempmute <player> <duration|perm> [reason] [-s]}. */
    private void tempmute(CommandSender sender, String label, String[] raw) {
        temp(sender, label, raw, PunishmentType.MUTE, "tempmute", "mute");
    }

    /**
     * Shared by tempban and tempmute. usageKey selects the usage message and the max-durations
     * entry, while permanentPerm is both the suffix of the permanent permission and the preset
     * kind. The duration, permanent-permission and cap checks all run before the target is
     * resolved, so invalid input never triggers a lookup.
     */
    private void temp(CommandSender sender, String label, String[] raw, PunishmentType type,
                      String usageKey, String permanentPerm) {
        Args args = Args.of(raw);
        if (args.words().size() < 2) {
            usage(sender, usageKey, label);
            return;
        }
        long duration = Durations.parse(args.words().get(1));
        // Durations.parse signals unparsable input with -1 and a permanent duration with 0, which
        // the next two checks rely on.
        if (duration == -1L) {
            module.msg(sender, "invalid-duration", Text.ph("input", args.words().get(1)));
            error(sender);
            return;
        }
        if (duration == 0L && !sender.hasPermission("core.moderation." + permanentPerm)) {
            module.msg(sender, "no-permanent-permission");
            error(sender);
            return;
        }
        long max = maxDuration(sender, usageKey);
        // A capped sender cannot go permanent either. With a 7d cap, both "perm" (0) and "8d" are
        // rejected, while a sender with max 0 skips the check entirely.
        if (max > 0L && (duration == 0L || duration > max)) {
            module.msg(sender, "duration-too-long", Text.ph("max", Durations.format(max)));
            error(sender);
            return;
        }
        module.resolve(sender, args.words().get(0), false, target -> {
            if (module.blocked(sender, target)) {
                return;
            }
            // A preset here only shapes the reason text; its duration is ignored because the
            // explicit duration argument is used.
            Reason reason = reason(args.from(2), permanentPerm);
            module.punisher().issue(module.staff(sender), sender, type, target, reason.text(),
                    duration, args.silent());
        });
    }

    /**
     * The longest temporary punishment a staff member may issue. Groups the
     * sender holds {@code core.moderation.limit.<group>} for are read from
     * config; the largest wins, and a group capped at {@code perm} is
     * unlimited. Holders of {@code core.moderation.limit.bypass} are
     * unlimited. No configured group means no cap.
     *
     * @return the cap in millis, or {@code 0} for unlimited
     */
    private long maxDuration(CommandSender sender, String kind) {
        // A missing section or the bypass permission returns unlimited before any group is read.
        ConfigurationSection groups = module.config().getConfigurationSection("max-durations");
        if (groups == null || sender.hasPermission("core.moderation.limit.bypass")) {
            return 0L;
        }
        long best = 0L;
        boolean limited = false;
        for (String group : groups.getKeys(false)) {
            if (!sender.hasPermission("core.moderation.limit." + group)) {
                continue;
            }
            // The lookup key is max-durations.<group>.<kind>, where kind is tempban or tempmute. A
            // held group with no entry for this kind defaults to "perm" and so lifts the cap. An
            // unparsable entry is skipped without marking the sender as limited, so a sender whose
            // only groups are invalid ends up uncapped.
            long value = Durations.parse(groups.getString(group + "." + kind, "perm"));
            if (value == -1L) {
                continue;
            }
            limited = true;
            if (value == 0L) {
                // An unlimited group ends the search at once, since nothing can exceed it.
                // Otherwise, with groups at 1d and 7d both held, best becomes 7d.
                return 0L;
            }
            best = Math.max(best, value);
        }
        return limited ? best : 0L;
    }

    /** {@code /ipban <player> [reason] [-s]}. */
    private void ipban(CommandSender sender, String label, String[] raw) {
        Args args = Args.of(raw);
        if (args.words().isEmpty()) {
            usage(sender, "ipban", label);
            return;
        }
        // Resolved with true, like checkban, and refused when no address is known for the target.
        module.resolve(sender, args.words().get(0), true, target -> {
            if (target.ip() == null) {
                module.msg(sender, "no-ip-known", Text.ph("player", target.name()));
                error(sender);
                return;
            }
            if (module.blocked(sender, target)) {
                return;
            }
            // Compares addresses rather than players, so staff also cannot IP-ban another account
            // that shares their own address.
            if (sender instanceof Player player && target.ip().equals(Target.ipOf(player))) {
                module.msg(sender, "cant-punish-self");
                error(sender);
                return;
            }
            Reason reason = reason(args.from(1), "ipban");
            module.punisher().issue(module.staff(sender), sender, PunishmentType.IPBAN,
                    target, reason.text(), presetDuration(reason), args.silent());
        });
    }

    /** {@code /unban <player|ip> [-s]}. */
    private void unban(CommandSender sender, String label, String[] raw) {
        Args args = Args.of(raw);
        if (args.words().isEmpty()) {
            usage(sender, "unban", label);
            return;
        }
        String input = args.words().get(0);
        // An IP input revokes that address's ban directly. For a name, the cached active bans are
        // tried first so that a banned player can be unbanned by stored name without resolving;
        // only then does it fall back to module.resolve.
        if (ModerationModule.isIp(input)) {
            Punishment ban = module.storage().ipBan(input);
            if (ban == null) {
                module.msg(sender, "not-banned", Text.ph("player", input));
                error(sender);
                return;
            }
            module.punisher().revoke(ban, module.staff(sender), sender, args.silent());
            return;
        }
        // bannedByName matches only BAN entries, so a name whose only ban is an IP ban goes
        // through resolve and unbanTarget.
        Punishment cached = bannedByName(input);
        if (cached != null) {
            unbanTarget(sender, new Target(cached.target(), cached.targetName(), cached.ip()),
                    args.silent());
            return;
        }
        module.resolve(sender, input, false,
                target -> unbanTarget(sender, target, args.silent()));
    }

    /**
     * Gathers the UUID ban and every IP ban linked to that UUID and revokes each one, so unbanning
     * by name also lifts that player's IP bans. "not-banned" is reported only when neither kind
     * exists.
     */
    private void unbanTarget(CommandSender sender, Target target, boolean silent) {
        List<Punishment> bans = new ArrayList<>();
        Punishment ban = module.storage().ban(target.uuid());
        if (ban != null) {
            bans.add(ban);
        }
        bans.addAll(module.storage().ipBansOf(target.uuid()));
        if (bans.isEmpty()) {
            module.msg(sender, "not-banned", Text.ph("player", target.name()));
            error(sender);
            return;
        }
        for (Punishment p : bans) {
            module.punisher().revoke(p, module.staff(sender), sender, silent);
        }
    }

    /** {@code /kick <player> [reason] [-s]}. */
    private void kick(CommandSender sender, String label, String[] raw) {
        Args args = Args.of(raw);
        if (args.words().isEmpty()) {
            usage(sender, "kick", label);
            return;
        }
        // Kicks need an online player, so there is no resolve step, and the duration is always 0.
        Player player = online(args.words().get(0));
        if (player == null) {
            module.msg(sender, "not-online", Text.ph("player", args.words().get(0)));
            error(sender);
            return;
        }
        Target target = Target.of(player);
        if (module.blocked(sender, target)) {
            return;
        }
        Reason reason = reason(args.from(1), "kick");
        module.punisher().issue(module.staff(sender), sender, PunishmentType.KICK, target,
                reason.text(), 0L, args.silent());
    }

    /** {@code /kickall [reason]}. */
    private void kickall(CommandSender sender, String label, String[] raw) {
        // Every word becomes the reason, matched against kick presets. The -s flag is stripped but
        // has no effect, and staff are notified regardless.
        Reason reason = reason(Args.of(raw).words(), "kick");
        String staff = module.staff(sender).name();
        // Built once and reused for every kicked player.
        Component screen = module.screen("kickall",
                Text.ph("reason", reason.text()),
                Text.ph("staff", staff),
                Text.ph("appeal", module.config().getString("settings.appeal-link", "")),
                Text.ph("server", module.config().getString("settings.server-name", "")));
        int kicked = 0;
        // Iterates a copy so that players leaving during the kicks cannot alter the collection
        // being looped over.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            // The sender and holders of the exempt or bypass permission are skipped, so kicked
            // counts only players actually removed.
            if (player.equals(sender)
                    || player.hasPermission("core.moderation.exempt")
                    || player.hasPermission("core.moderation.kickall.bypass")) {
                continue;
            }
            player.kick(screen, PlayerKickEvent.Cause.KICK_COMMAND);
            kicked++;
        }
        module.notifyStaff("kickall-notify",
                Text.ph("staff", staff),
                Text.ph("count", kicked),
                Text.ph("reason", reason.text()));
        // Senders with the notify permission already saw kickall-notify, so only player senders
        // without it get the separate count; other senders get no confirmation here.
        if (sender instanceof Player player && !player.hasPermission("core.moderation.notify")) {
            module.msg(sender, "kickall-done", Text.ph("count", kicked));
        }
        if (sender instanceof Player player) {
            module.sound(player, "success");
        }
    }

    /** {@code /mute <player> [reason] [-s]}. */
    private void mute(CommandSender sender, String label, String[] raw) {
        Args args = Args.of(raw);
        if (args.words().isEmpty()) {
            usage(sender, "mute", label);
            return;
        }
        module.resolve(sender, args.words().get(0), false, target -> {
            if (module.blocked(sender, target)) {
                return;
            }
            Reason reason = reason(args.from(1), "mute");
            module.punisher().issue(module.staff(sender), sender, PunishmentType.MUTE, target,
                    reason.text(), presetDuration(reason), args.silent());
        });
    }

    /** {@code /unmute <player> [-s]}. */
    private void unmute(CommandSender sender, String label, String[] raw) {
        Args args = Args.of(raw);
        if (args.words().isEmpty()) {
            usage(sender, "unmute", label);
            return;
        }
        module.resolve(sender, args.words().get(0), false, target -> {
            // Unlike mute, there is no module.blocked check, so any resolvable target can be
            // unmuted.
            Punishment mute = module.storage().mute(target.uuid());
            if (mute == null) {
                module.msg(sender, "not-muted", Text.ph("player", target.name()));
                error(sender);
                return;
            }
            module.punisher().revoke(mute, module.staff(sender), sender, args.silent());
        });
    }

    /** {@code /warn <player> <reason...> [-s]}. */
    private void warn(CommandSender sender, String label, String[] raw) {
        Args args = Args.of(raw);
        // A player name is always required, and a reason is also required unless
        // settings.warn-reason-optional is set. "/warn Steve" shows usage by default but proceeds
        // with the default reason when that option is true.
        if ((args.words().size() < 2 && !module.config().getBoolean("settings.warn-reason-optional",
                false)) || args.words().isEmpty()) {
            usage(sender, "warn", label);
            return;
        }
        module.resolve(sender, args.words().get(0), false, target -> {
            if (module.blocked(sender, target)) {
                return;
            }
            Reason reason = reason(args.from(1), "warn");
            // A preset that names a duration wins, and an invalid one becomes 0. Otherwise
            // settings.warn-expiry is parsed, and an invalid value (-1) is clamped to 0. A preset
            // with no duration for warns also falls through to the expiry setting.
            long duration = reason.presetDuration() != null
                    ? presetDuration(reason)
                    : Math.max(0L, Durations.parse(
                    module.config().getString("settings.warn-expiry", "perm")));
            module.punisher().issue(module.staff(sender), sender, PunishmentType.WARN, target,
                    reason.text(), duration, args.silent());
        });
    }

    /** {@code /warnings <player>}. */
    private void warnings(CommandSender sender, String label, String[] args) {
        // Uses raw args, so -s is not stripped here and would be treated as a player name.
        if (args.length == 0) {
            usage(sender, "warnings", label);
            return;
        }
        module.resolve(sender, args[0], false, target ->
                module.sync(module.storage().warnings(target.uuid()), list -> {
                    // count holds only warnings still in force, while total covers every stored
                    // warning; entries use a different message key depending on inForce.
                    long active = list.stream().filter(Punishment::inForce).count();
                    module.msg(sender, list.isEmpty() ? "warnings-none" : "warnings-header",
                            Text.ph("player", target.name()),
                            Text.ph("count", active),
                            Text.ph("total", list.size()));
                    boolean seeIp = sender.hasPermission("core.moderation.seeip");
                    for (Punishment p : list) {
                        Text.sendPlain(sender, module.raw(
                                        p.inForce() ? "warnings-entry" : "warnings-entry-inactive"),
                                module.placeholders(p, seeIp));
                    }
                    if (sender instanceof Player player) {
                        module.sound(player, "click");
                    }
                }));
    }

    /** {@code /unwarn <player> <id|all>}. */
    private void unwarn(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            usage(sender, "unwarn", label);
            return;
        }
        // "all" maps to -1. "#12" and "12" both parse to 12, and negative numbers are rejected as
        // usage errors, so -1 always means all.
        String which = args[1];
        int id;
        if (which.equalsIgnoreCase("all")) {
            id = -1;
        } else {
            try {
                id = Integer.parseInt(which.startsWith("#") ? which.substring(1) : which);
                if (id < 0) {
                    usage(sender, "unwarn", label);
                    return;
                }
            } catch (NumberFormatException e) {
                usage(sender, "unwarn", label);
                return;
            }
        }
        module.resolve(sender, args[0], false, target -> {
            ModerationModule.Staff staff = module.staff(sender);
            if (id < 0) {
                module.sync(module.storage().revokeAllWarnings(target.uuid(), staff.name()),
                        count -> {
                            module.msg(sender, count > 0 ? "unwarn-all" : "warnings-none",
                                    Text.ph("player", target.name()), Text.ph("count", count));
                            if (count > 0) {
                                module.notifyStaff("unwarn-all-notify",
                                        Text.ph("player", target.name()),
                                        Text.ph("count", count),
                                        Text.ph("staff", staff.name()));
                            }
                            if (sender instanceof Player player) {
                                module.sound(player, count > 0 ? "success" : "error");
                            }
                        });
                return;
            }
            module.sync(module.storage().byId(id), p -> {
                // A missing id, a non-warning, another player's warning or an already inactive one
                // all produce the same not-found message.
                if (p == null || p.type() != PunishmentType.WARN
                        || !target.uuid().equals(p.target()) || !p.active()) {
                    module.msg(sender, "warning-not-found",
                            Text.ph("id", id), Text.ph("player", target.name()));
                    error(sender);
                    return;
                }
                // Revoking a single warning always passes silent as true, whatever the caller
                // typed.
                module.punisher().revoke(p, staff, sender, true);
            });
        });
    }

    /** {@code /checkban <player>}. */
    private void checkban(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            usage(sender, "checkban", label);
            return;
        }
        // Resolved with true, so the target may carry only an IP; the UUID-based lookups are
        // skipped in that case.
        module.resolve(sender, args[0], true, target -> {
            boolean seeIp = sender.hasPermission("core.moderation.seeip");
            PunishmentStorage storage = module.storage();
            Punishment ban = target.uuid() == null ? null : storage.ban(target.uuid());
            Punishment mute = target.uuid() == null ? null : storage.mute(target.uuid());
            Punishment ipBan = target.ip() == null ? null : storage.ipBan(target.ip());
            if (target.uuid() == null) {
                // A bare IP has no UUID, hence no warnings or alts to show.
                Text.sendPlain(sender, module.raw("checkban-ip"),
                        Text.ph("ip", seeIp ? target.ip() : module.label("hidden-ip")),
                        Text.phParsed("ipban", status(ipBan, sender)));
                return;
            }
            // The two sync calls are nested so that both the warning count and the alt list are
            // available before the configured lines are sent.
            module.sync(storage.activeWarnings(target.uuid()),
                    warns -> module.sync(storage.alts(target.uuid()), alts -> {
                        List<String> lines = module.config().getStringList("checkban.lines");
                        String altList = alts.isEmpty() ? module.label("none")
                                : String.join(", ", alts);
                        ModerationModule.lines(sender, lines,
                                Text.ph("player", target.name()),
                                Text.phParsed("ban", status(ban, sender)),
                                Text.phParsed("mute", status(mute, sender)),
                                Text.phParsed("ipban", status(ipBan, sender)),
                                Text.ph("warnings", warns),
                                Text.ph("alts", sender.hasPermission("core.moderation.alts")
                                        ? altList : module.label("hidden-ip")),
                                Text.ph("ip", target.ip() == null ? module.label("unknown-ip")
                                        : seeIp ? target.ip() : module.label("hidden-ip")),
                                Text.ph("online",
                                        Bukkit.getPlayer(target.uuid()) != null
                                                ? module.label("yes") : module.label("no")));
                        if (sender instanceof Player player) {
                            module.sound(player, "click");
                        }
                    }));
        });
    }

    /**
     * Returns MiniMessage markup that the caller inserts with phParsed so its tags render. Reason
     * and staff are escaped so that tags inside them show as literal text, while remaining, date
     * and id are inserted as given.
     */
    private String status(Punishment p, CommandSender viewer) {
        if (p == null) {
            return module.config().getString("checkban.none", "<green>No");
        }
        String line = module.config().getString("checkban.active", "<red>Yes");
        return line.replace("<reason>", escape(p.reason()))
                .replace("<staff>", escape(p.staff()))
                .replace("<remaining>", module.remaining(p))
                .replace("<date>", module.date(p.created()))
                .replace("<id>", String.valueOf(p.id()));
    }

    private static String escape(String value) {
        // Null becomes an empty string, so a missing staff name or reason leaves its slot blank.
        return value == null ? "" : Text.mini().escapeTags(value);
    }

    /** {@code /history <player>}. */
    private void history(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            usage(sender, "history", label);
            return;
        }
        // The cast holds because history is registered playerOnly.
        Player viewer = (Player) sender;
        Punishment cached = bannedByName(args[0]);
        // A cached ban is used only when no player with that exact name is online, so an offline
        // banned player opens without resolving, while an online one goes through resolve.
        if (cached != null && cached.target() != null
                && Bukkit.getPlayerExact(args[0]) == null) {
            module.menus().openHistory(viewer,
                    new Target(cached.target(), cached.targetName(), cached.ip()));
            return;
        }
        module.resolve(sender, args[0], false, target -> module.menus().openHistory(viewer, target));
    }

    // endregion

    /** Builds the final reason text and notes any durations baked into presets. */
    private Reason reason(List<String> words, String kind) {
        // No words means the per-kind default reason, then the global default, with no preset
        // duration.
        if (words.isEmpty()) {
            return new Reason(module.config().getString("settings.default-reasons." + kind,
                    module.config().getString("settings.default-reason", "No reason given")), null);
        }
        // The first word is looked up lowercased among preset ids and must apply to this kind.
        // Extra words are added through preset-extra-format, so preset spam with reason "Spamming"
        // and words [spam, in, chat] gives "Spamming (in chat)".
        ModerationModule.Preset preset = module.presets().get(words.get(0).toLowerCase(Locale.ROOT));
        String duration = null;
        String text;
        if (preset != null && preset.appliesTo(kind)) {
            text = preset.reason();
            duration = preset.durationFor(kind);
            if (words.size() > 1) {
                text = module.config().getString("settings.preset-extra-format", "<reason> (<extra>)")
                        .replace("<reason>", text)
                        .replace("<extra>", ModerationModule.join(words.subList(1, words.size())));
            }
        } else {
            text = ModerationModule.join(words);
        }
        // Cuts the reason to settings.max-reason-length characters (default 200); a value of 0 or
        // less disables the cut. Default reasons return earlier and are never cut.
        int max = module.config().getInt("settings.max-reason-length", 200);
        if (max > 0 && text.length() > max) {
            text = text.substring(0, max);
        }
        return new Reason(text, duration);
    }

    /**
     * Both a missing preset duration and an unparsable one (-1) become 0.
     */
    private static long presetDuration(Reason reason) {
        if (reason.presetDuration() == null) {
            return 0L;
        }
        long duration = Durations.parse(reason.presetDuration());
        return duration < 0L ? 0L : duration;
    }

    /**
     * Returns the first active BAN whose stored name matches case-insensitively; IP bans are never
     * returned.
     */
    private Punishment bannedByName(String name) {
        for (Punishment p : module.storage().activeBans()) {
            if (p.type() == PunishmentType.BAN && p.targetName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * An exact name match is tried first, then Bukkit's partial-name lookup, so "Ste" can still
     * find Steve.
     */
    private static Player online(String name) {
        Player exact = Bukkit.getPlayerExact(name);
        return exact != null ? exact : Bukkit.getPlayer(name);
    }

    private void usage(CommandSender sender, String key, String label) {
        // The label placeholder shows the alias the sender actually typed, such as pardon instead
        // of unban.
        module.msg(sender, "usage-" + key, Text.ph("label", label));
        error(sender);
    }

    private void error(CommandSender sender) {
        // Only players hear the error sound; the console gets the message alone.
        if (sender instanceof Player player) {
            module.sound(player, "error");
        }
    }

    // region Tab completion

    private List<String> playerReasonCompleter(CommandSender sender, String[] args) {
        // The first argument completes online player names, and later arguments are handed to
        // reasonOptions.
        if (args.length == 1) {
            return CoreCommand.players();
        }
        return reasonOptions(args);
    }

    private List<String> durationCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return CoreCommand.players();
        }
        if (args.length == 2) {
            // The list is copied so that adding unit suggestions does not change the configured
            // list.
            List<String> durations = new ArrayList<>(module.config().getStringList("tab-complete.durations"));
            String typed = args[1].toLowerCase(Locale.ROOT);
            // When the typed value ends in a digit, each unit is appended to it, so "3" also
            // offers 3m, 3h, 3d, 3w and 3mo.
            if (!typed.isEmpty() && Character.isDigit(typed.charAt(typed.length() - 1))) {
                for (String unit : List.of("m", "h", "d", "w", "mo")) {
                    durations.add(typed + unit);
                }
            }
            return durations;
        }
        return reasonOptions(args);
    }

    private List<String> reasonOptions(String[] args) {
        Set<String> options = new LinkedHashSet<>();
        // Presets are offered only at argument 2 or 3, which is the first reason word for
        // player-reason commands and for duration commands respectively.
        if (args.length == 2 || args.length == 3) {
            options.addAll(module.presets().keySet());
        }
        // -s is offered until it has been typed in any casing. The LinkedHashSet keeps presets
        // first and drops any preset that is itself named -s.
        if (Arrays.stream(args).noneMatch(given -> SILENT.equalsIgnoreCase(given))) {
            options.add(SILENT);
        }
        return new ArrayList<>(options);
    }

    /**
     * Collects, in map order, the ids of every preset that applies to the given kind.
     */
    private List<String> presetNames(String kind) {
        List<String> names = new ArrayList<>();
        module.presets().forEach((id, preset) -> {
            if (preset.appliesTo(kind)) {
                names.add(id);
            }
        });
        return names;
    }

    private List<String> bannedNames() {
        Set<String> names = new LinkedHashSet<>();
        // A ban with a target contributes the player's name, and an IP-only ban contributes its
        // address, which matches unban's IP branch.
        for (Punishment p : module.storage().activeBans()) {
            if (p.target() != null) {
                names.add(p.targetName());
            } else if (p.ip() != null) {
                names.add(p.ip());
            }
        }
        return new ArrayList<>(names);
    }

    private List<String> mutedNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Punishment p : module.storage().activeMutes()) {
            // Only mutes still in force are offered, so expired entries returned by activeMutes
            // are skipped.
            if (p.inForce()) {
                names.add(p.targetName());
            }
        }
        return new ArrayList<>(names);
    }

    private List<String> withBanned(List<String> players) {
        // Online names come first, followed by banned players' names; exact duplicates collapse,
        // but names differing only in case both remain.
        Set<String> names = new LinkedHashSet<>(players);
        for (Punishment p : module.storage().activeBans()) {
            if (p.target() != null) {
                names.add(p.targetName());
            }
        }
        return new ArrayList<>(names);
    }

    // endregion
}
