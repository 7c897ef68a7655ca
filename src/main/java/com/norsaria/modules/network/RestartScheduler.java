/*
 * Works out a restart time from configured daily times and an optional manual countdown. tick
 * sends countdown warnings, then kicks players and runs the restart command. target takes the
 * nearer of the manual and scheduled times. nextScheduled ignores slots before the minimum uptime
 * and at or before skipUntil, which cancel sets. fired holds the warnings already sent for
 * currentTarget and is emptied whenever the target changes. Once restartNow sets restarting, tick,
 * start and cancel do nothing.
 */
package com.norsaria.modules.network;

import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.lang.management.ManagementFactory;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Scheduled and manual server restarts with countdown warnings. The configured times are
 * re-read on every tick.
 */
final class RestartScheduler {

    private final NetworkModule module;
    /**
     * Warning marks, in seconds, already announced for the current target.
     */
    private final Set<Integer> fired = new HashSet<>();
    /** Manual restart time in epoch ms, or -1. */
    private long manualTarget = -1;
    /** Scheduler times up to this epoch ms are skipped (set by cancel). */
    private long skipUntil = -1;
    /**
     * Target seen by the previous tick; a change starts a fresh countdown.
     */
    private long currentTarget = -1;
    /**
     * Once set, it is never reset within this class.
     */
    private boolean restarting;

    RestartScheduler(NetworkModule module) {
        this.module = module;
    }

    /**
     * A missing section is created empty, so every lookup falls back to its default.
     */
    private ConfigurationSection cfg() {
        var section = module.config().getConfigurationSection("restart");
        return section != null ? section : module.config().createSection("restart");
    }

    /** Soonest upcoming scheduled restart, or -1. */
    private long nextScheduled() {
        var cfg = cfg();
        if (!cfg.getBoolean("enabled", false)) {
            return -1;
        }
        // Uptime is measured from JVM start. With a start at 10:00 and the default 10 minutes, no
        // slot before 10:10 qualifies, and negative minutes are clamped to 0.
        long startedAt = ManagementFactory.getRuntimeMXBean().getStartTime();
        long minStart = startedAt + Math.max(0, cfg.getLong("min-uptime-minutes", 10)) * 60_000L;
        // The +1 excludes the cancelled slot itself, which equals skipUntil. At the initial -1 it
        // becomes 0 and has no effect.
        long earliest = Math.max(System.currentTimeMillis(), Math.max(minStart, skipUntil + 1));
        ZonedDateTime now = ZonedDateTime.now(module.zone());
        long best = -1;
        for (String raw : cfg.getStringList("times")) {
            LocalTime time;
            try {
                raw = raw.trim();
                // "4:30" is padded to "04:30" because LocalTime.parse expects a two-digit hour;
                // entries that still fail to parse are skipped.
                time = LocalTime.parse(raw.length() == 4 ? "0" + raw : raw);
            } catch (DateTimeParseException ignored) {
                continue;
            }
            // For each time, the first of today, tomorrow or the day after that lies past earliest
            // is taken. The smallest result across all times wins.
            for (int days = 0; days <= 2; days++) {
                long at = now.toLocalDate().plusDays(days).atTime(time)
                        .atZone(module.zone()).toInstant().toEpochMilli();
                if (at > earliest) {
                    if (best < 0 || at < best) {
                        best = at;
                    }
                    break;
                }
            }
        }
        return best;
    }

    /** Effective target: the nearer of manual and scheduled, or -1. */
    private long target() {
        long scheduled = nextScheduled();
        // The manual time wins when no slot is scheduled, or when it is at or before the scheduled
        // slot.
        if (manualTarget > 0 && (scheduled < 0 || manualTarget <= scheduled)) {
            return manualTarget;
        }
        return scheduled;
    }

    /** Fires due warnings and restarts once the target has passed. */
    void tick() {
        if (restarting) {
            return;
        }
        long target = target();
        if (target != currentTarget) {
            currentTarget = target;
            fired.clear(); // new countdown: every warning may fire again
        }
        if (target < 0) {
            return;
        }
        // Rounds up, so 1,200 ms left counts as 2 s, and the restart fires only once the target
        // has actually passed.
        long left = (long) Math.ceil((target - System.currentTimeMillis()) / 1000.0);
        if (left <= 0) {
            restartNow();
            return;
        }
        var warnings = NetworkModule.ints(cfg().getList("warnings",
                List.of(60, 30, 10, 5, 4, 3, 2, 1)));
        for (int warn : warnings) {
            // Each warning fires once, within two seconds of its mark.
            if (left <= warn && warn - left < 2 && fired.add(warn)) {
                warn((int) left);
            }
        }
    }

    private void warn(int seconds) {
        String time = Format.time(seconds);
        // Titles are added only in the final seconds, at or below title-from (default 10).
        boolean title = seconds <= cfg().getInt("title-from", 10);
        var sound = cfg().getConfigurationSection("sound");
        for (Player player : Bukkit.getOnlinePlayers()) {
            module.msg(player, "restart-warning", Text.ph("time", time));
            if (title) {
                Text.title(player, module.raw("restart-title"),
                        module.raw("restart-subtitle"), 0, 25, 5, Text.ph("time", time));
            }
            NetworkModule.sound(player, sound);
        }
        module.msg(Bukkit.getConsoleSender(), "restart-warning", Text.ph("time", time));
    }

    private void restartNow() {
        // Set first, so later ticks return at once and cannot start a second shutdown.
        restarting = true;
        var cfg = cfg();
        var done = cfg.getConfigurationSection("final-sound");
        for (Player player : Bukkit.getOnlinePlayers()) {
            NetworkModule.sound(player, done);
        }
        String command = cfg.getString("command", "stop");
        boolean kick = cfg.getBoolean("kick-players", true);
        String kickMessage = cfg.getString("kick-message", "Server restarting");
        // Kick after a second, then run the restart command half a second later.
        Bukkit.getScheduler().runTaskLater(module.plugin(), () -> {
            if (kick) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.kick(Text.parse(kickMessage));
                }
            }
            Bukkit.getScheduler().runTaskLater(module.plugin(), () ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            command == null || command.isBlank() ? "stop" : command), 10L);
        }, 20L);
    }

    // ---- manual controls ----

    void start(CommandSender sender, int seconds) {
        // Ignored once a restart is underway. A new call replaces any earlier manual time.
        if (restarting) {
            return;
        }
        manualTarget = System.currentTimeMillis() + seconds * 1000L;
        module.msg(sender, "restart-scheduled", Text.ph("time", Format.time(seconds)));
        // Runs tick immediately, so a countdown of, say, 5 seconds announces its mark without
        // waiting for the next scheduled tick.
        tick(); // fire any warnings the new countdown already owes
    }

    void cancel(CommandSender sender) {
        if (restarting) {
            return;
        }
        long target = target();
        if (target < 0) {
            module.error(sender, "restart-none");
            return;
        }
        // If the manual countdown is the active target, only it is dropped. Otherwise the
        // scheduled slot is skipped, and any later manual time stays in place.
        if (manualTarget > 0 && target == manualTarget) {
            manualTarget = -1;
        } else {
            skipUntil = target; // the coming scheduled slot: cancel that one occurrence
        }
        fired.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            module.msg(player, "restart-cancelled");
        }
        // A console sender is not covered by the player loop, so it gets its own confirmation.
        if (!(sender instanceof Player)) {
            module.msg(sender, "restart-cancelled");
        }
    }

    void status(CommandSender sender) {
        long target = target();
        if (target < 0) {
            module.msg(sender, "restart-none");
            return;
        }
        // Uses floor division and clamps at 0, unlike tick's rounding up, so status can show one
        // second less than the warnings do.
        long left = Math.max(0, (target - System.currentTimeMillis()) / 1000);
        module.msg(sender, "restart-status", Text.ph("time", Format.time(left)),
                Text.ph("type", manualTarget > 0 && target == manualTarget ? "manual" : "scheduled"));
    }
}
