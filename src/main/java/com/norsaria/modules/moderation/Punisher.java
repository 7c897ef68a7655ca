/*
 * Issues and revokes punishments and carries out what each one means on the server. issue asks the
 * storage whether a punishment of the same type is already in force. It then either refuses or
 * revokes that one, creates and stores the new one, enforces it on online players and broadcasts
 * it. revoke marks a punishment inactive in storage, tells an online muted player, and sends the
 * matching "un…" broadcast. Broadcasts reach everyone or only players with the notify permission,
 * and the console always gets them. A new warning starts a warning count, and a count that matches
 * a configured threshold issues a further punishment through issue.
 */
package com.norsaria.modules.moderation;

import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;

/** Applies and revokes punishments, then does the work that follows from them. */
final class Punisher {

    private final ModerationModule module;

    Punisher(ModerationModule module) {
        this.module = module;
    }

    /**
     * Issue one punishment.
     *
     * @param silent sender opted out of the broadcast
     * @return the punishment, or null when it was refused (already in force)
     */
    Punishment issue(ModerationModule.Staff staff, CommandSender feedback, PunishmentType type,
                     Target target, String reason, long durationMillis, boolean silent) {
        PunishmentStorage storage = module.storage();
        // active only answers for BAN, IPBAN and MUTE and returns null for WARN and KICK, so
        // warnings stack and kicks are never refused here.
        Punishment existing = storage.active(type, target.uuid(), target.ip());
        if (existing != null) {
            // With replace-existing at its default of true, the old punishment is revoked under
            // the new issuer's name and the new one takes its place.
            if (!module.config().getBoolean("settings.replace-existing", true)) {
                if (feedback != null) {
                    // Only ban, ipban and mute can reach this point, so the message key is
                    // already-ban, already-ipban or already-mute.
                    module.msg(feedback, "already-" + type.name().toLowerCase(Locale.ROOT),
                            Text.ph("player", target.name()));
                    if (feedback instanceof Player p) {
                        module.sound(p, "error");
                    }
                }
                return null;
            }
            // This is the storage revoke, not this class's revoke, so replacing an old punishment
            // sends no unban or unmute broadcast.
            storage.revoke(existing, staff.name());
        }

        // A kick never gets a duration, and a negative duration becomes 0, which create stores as
        // permanent; for example, -5 becomes 0 and the punishment never expires.
        long duration = type == PunishmentType.KICK ? 0 : Math.max(0, durationMillis);
        // An IP-only target is stored without a name, so Punishment.targetName later falls back to
        // the address.
        Punishment p = storage.create(type, target.uuid(), target.isIpOnly() ? null : target.name(),
                target.ip(), staff.name(), staff.uuid(), reason, duration);
        apply(p);
        // The punishment is enforced (for example the player is kicked) before the broadcast goes
        // out, and the broadcast key comes from the stored punishment, so a timed ban uses tempban
        // lines.
        announce(p, p.key(), silent, feedback);
        // Thresholds are checked only for warnings against an account, because the warning count
        // is looked up by UUID.
        if (type == PunishmentType.WARN && target.uuid() != null) {
            checkThresholds(target);
        }
        return p;
    }

    /** Revoke and tell the world a warning, a mute or a ban is over. */
    void revoke(Punishment p, ModerationModule.Staff staff, CommandSender feedback, boolean silent) {
        // The storage is updated first, so the cached entry is gone and the punishment no longer
        // counts as in force before anyone is told.
        module.storage().revoke(p, staff.name());

        // An offline target or an IP-only punishment gives a null player, and then no personal
        // unmute notice is sent.
        Player target = p.target() == null ? null : Bukkit.getPlayer(p.target());
        if (target != null && p.type() == PunishmentType.MUTE) {
            module.msg(target, "you-were-unmuted", Text.ph("staff", staff.name()));
            module.sound(target, "unmuted");
        }

        // Revoking a kick returns here with no broadcast and no confirmation to the sender.
        String key = switch (p.type()) {
            case BAN -> "unban";
            case IPBAN -> "unipban";
            case MUTE -> "unmute";
            case WARN -> "unwarn";
            case KICK -> null;
        };
        if (key == null) {
            return;
        }

        TagResolver[] base = module.placeholders(p, false);
        // The revoker is appended as a staff placeholder after the usual ones; for example, with 5
        // base resolvers the array has 6 and staff sits at index 5.
        TagResolver[] placeholders = new TagResolver[base.length + 1];
        System.arraycopy(base, 0, placeholders, 0, base.length);
        placeholders[base.length] = Text.ph("staff", staff.name());
        // The silent flag and settings.public-revokes both have to allow it for a revoke to be
        // public; otherwise only notified staff see it.
        boolean publicRevoke = !silent && module.config().getBoolean("settings.public-revokes", true);
        announceLines(module.config().getStringList("broadcasts." + key), publicRevoke,
                feedback, "revoked-done", placeholders);
    }

    /*
     * == enforcement ======================================================
     */

    /** Make the server reflect what {@code p} now means for whoever it targets. */
    private void apply(Punishment p) {
        // For an IP-only punishment this is null, so bans, mutes, warns and kicks have no one to
        // act on.
        Player target = p.target() == null ? null : Bukkit.getPlayer(p.target());
        switch (p.type()) {
            case BAN -> {
                if (target != null) {
                    target.kick(module.screen(p), PlayerKickEvent.Cause.BANNED);
                }
            }
            case IPBAN -> {
                // Players with the exempt permission who share the banned address stay online
                // unless this is true or they are the target themselves.
                boolean kickExempt = module.config().getBoolean("settings.ipban-kicks-exempt", false);
                // The loop walks a snapshot of the online players rather than the live collection
                // it kicks players from.
                for (Player online : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                    // A player matches by being the target or by connecting from the banned
                    // address.
                    boolean same = online.equals(target)
                            || p.ip().equals(Target.ipOf(online));
                    if (!same) {
                        continue;
                    }
                    if (online.equals(target) || kickExempt
                            || !online.hasPermission("core.moderation.exempt")) {
                        online.kick(module.screen(p), PlayerKickEvent.Cause.IP_BANNED);
                    }
                }
            }
            case MUTE -> {
                if (target == null) {
                    return;
                }
                // The notice list is chosen by key, so a timed mute reads notices.tempmute and a
                // permanent one notices.mute.
                ModerationModule.lines(target, module.config().getStringList("notices." + p.key()),
                        module.placeholders(p, false));
                module.sound(target, "muted");
            }
            case WARN -> {
                if (target == null) {
                    return;
                }
                TagResolver[] r = module.placeholders(p, false);
                ModerationModule.lines(target, module.config().getStringList("notices.warn"), r);
                // A title is shown only when titles.warn exists and is not disabled; missing
                // timings default to 10, 60 and 15.
                ConfigurationSection title =
                        module.config().getConfigurationSection("titles.warn");
                if (title != null && title.getBoolean("enabled", true)) {
                    Text.title(target, title.getString("title", ""), title.getString("subtitle", ""),
                            title.getInt("fade-in", 10), title.getInt("stay", 60),
                            title.getInt("fade-out", 15), r);
                }
                module.sound(target, "warned");
            }
            case KICK -> {
                if (target != null) {
                    target.kick(module.screen(p), PlayerKickEvent.Cause.KICK_COMMAND);
                }
            }
        }
    }

    /*
     * == the broadcast ====================================================
     */

    private void announce(Punishment p, String key, boolean silent, CommandSender feedback) {
        // A broadcast is public only when the sender did not ask for silence and
        // settings.broadcast-public allows it.
        boolean everyone = !silent && module.config().getBoolean("settings.broadcast-public", true);
        announceLines(module.config().getStringList("broadcasts." + key), everyone,
                feedback, "done", module.placeholders(p, false));
    }

    /**
     * Send {@code lines} to everyone, or only to notified staff when not public. Console
     * always gets them, and a sender that did not see them gets {@code doneKey} instead.
     */
    private void announceLines(List<String> lines, boolean everyone, CommandSender feedback,
                               String doneKey, TagResolver... placeholders) {
        // A staff-only broadcast gets the silent prefix on its first visible line.
        if (!everyone) {
            lines = silentLines(lines);
        }

        boolean feedbackSaw = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // When the broadcast is not public, only players with the notify permission receive
            // it.
            if (!everyone && !player.hasPermission("core.moderation.notify")) {
                continue;
            }
            ModerationModule.lines(player, lines, placeholders);
            module.sound(player, everyone ? "broadcast" : "notify");
            // The sender is tracked so they are not sent a separate confirmation for lines they
            // already saw.
            if (player.equals(feedback)) {
                feedbackSaw = true;
            }
        }
        // Console keeps the full record whatever the broadcast choice.
        ModerationModule.lines(Bukkit.getConsoleSender(), lines, placeholders);
        // A console sender always counts as having seen the lines, because the console is sent
        // them just above.
        if (feedback == Bukkit.getConsoleSender()) {
            feedbackSaw = true;
        }
        // A sender who missed the broadcast gets the doneKey message instead; a player sender
        // hears the success sound in both branches.
        if (feedback != null && !feedbackSaw) {
            module.msg(feedback, doneKey, placeholders);
            if (feedback instanceof Player p) {
                module.sound(p, "success");
            }
        } else if (feedback instanceof Player p) {
            module.sound(p, "success");
        }
    }

    /** Prefix the first visible line so a silent issue still reads as staff business. */
    private List<String> silentLines(List<String> source) {
        // With no prefix configured the default is empty and the lines come back unchanged.
        String prefix = module.config().getString("broadcasts.silent-prefix", "");
        List<String> out = new ArrayList<>(source);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).isBlank()) {
                continue;
            }
            String line = out.get(i);
            // The leading spaces are kept and the prefix goes after them; for example, "  Banned"
            // with prefix "[S] " becomes "  [S] Banned".
            int indent = 0;
            while (indent < line.length() && line.charAt(indent) == ' ') {
                indent++;
            }
            out.set(i, line.substring(0, indent) + prefix + line.substring(indent));
            // Only the first non-blank line is prefixed.
            break;
        }
        return out;
    }

    /** Punish a player for accumulating warnings. The threshold acts, the count stands. */
    private void checkThresholds(Target target) {
        if (!module.config().getBoolean("warn-thresholds.enabled", true)) {
            return;
        }
        // The active warnings are counted asynchronously, and threshold is handed the total.
        module.sync(module.storage().activeWarnings(target.uuid()), total ->
                threshold(target, total));
    }

    private void threshold(Target target, int total) {
        // Only an exact count triggers an action: a total of 3 reads warn-thresholds.actions.3,
        // and a count with no section does nothing. The warnings themselves are left in place.
        var section = module.config().getConfigurationSection("warn-thresholds.actions." + total);
        if (section == null) {
            return;
        }
        String action = section.getString("action", "").toLowerCase(Locale.ROOT);
        // The temp and permanent spellings map to the same type, because permanence comes from the
        // configured duration, not from the action name.
        PunishmentType type = switch (action) {
            case "mute", "tempmute" -> PunishmentType.MUTE;
            case "ban", "tempban" -> PunishmentType.BAN;
            case "ipban", "tempipban" -> PunishmentType.IPBAN;
            case "kick" -> PunishmentType.KICK;
            default -> null;
        };
        if (type == null) {
            module.plugin().getLogger().warning("[moderation] Unknown warn-threshold action '"
                    + action + "' at " + total + " warnings.");
            return;
        }
        if (type == PunishmentType.KICK && Bukkit.getPlayer(target.uuid()) == null) {
            // Nothing to kick while the player is offline.
            return;
        }
        // An IP ban is skipped when the target has no known address.
        if (type == PunishmentType.IPBAN && target.ip() == null) {
            return;
        }

        // The duration defaults to "perm", and a negative parse result becomes 0, which create
        // stores as permanent.
        long duration = Durations.parse(section.getString("duration", "perm"));
        if (duration < 0) {
            duration = 0;
        }
        // <count> in the reason is replaced with the total; for example, "Reached <count>
        // warnings" at 3 becomes "Reached 3 warnings".
        String reason = section.getString("reason", "Too many warnings")
                .replace("<count>", String.valueOf(total));
        boolean silent = section.getBoolean("silent", false);
        // The automatic issuer has a configurable name and no UUID.
        ModerationModule.Staff auto = new ModerationModule.Staff(
                module.config().getString("warn-thresholds.staff-name", "AutoMod"), null);
        // With no feedback sender there is no refusal message or confirmation, and the issued type
        // is never WARN, so this cannot trigger another threshold check.
        issue(auto, null, type, target, reason, duration, silent);
    }
}
