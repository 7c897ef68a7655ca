/*
 * Wires a bundle of server features into one module: announcements, daily and playtime rewards,
 * reports and helpop, votes, and scheduled restarts. On enable it registers default permissions,
 * builds the six feature objects, initialises three of them and registers four as event listeners.
 * It then starts repeating timers and registers the player and admin commands that forward to
 * those objects. It also offers package-level helpers the feature classes call back into:
 * config-driven effects, error messages, bounded number parsing, offline player lookup,
 * placeholder filling, and permission registration.
 */
package com.norsaria.modules.network;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

public final class NetworkModule extends com.norsaria.module.Module {

    /**
     * These six are assigned only in onEnable, so they stay null until the module has been enabled
     * once; onDisable null-checks daily for that reason.
     */
    private Announcer announcer;
    private DailyRewards daily;
    private PlaytimeRewards playtime;
    private Reports reports;
    private Votes votes;
    private RestartScheduler restart;

    public NetworkModule(NorsaRia plugin) {
        super(plugin, "network");
    }

    @Override
    public String displayName() {
        return "Network";
    }

    @Override
    public String description() {
        return "Announcer, daily & playtime rewards, reports, helpop, votes and restarts";
    }

    @Override
    public Material icon() {
        return Material.BEACON;
    }

    @Override
    protected void onEnable() {
        permission("core.daily", true);
        permission("core.playtimerewards", true);
        permission("core.report", true);
        permission("core.report.bypass-cooldown", false);
        permission("core.helpop", true);
        permission("core.vote", true);
        permission("core.network.reports", false);
        permission("core.network.helpop", false);
        permission("core.network.admin", false);

        announcer = new Announcer(this);
        daily = new DailyRewards(this);
        playtime = new PlaytimeRewards(this);
        reports = new Reports(this);
        votes = new Votes(this);
        restart = new RestartScheduler(this);

        // Only daily, reports and votes get an init step, and it runs before listeners and timers
        // are registered.
        daily.init();
        reports.init();
        votes.init();

        listen(daily);
        listen(playtime);
        listen(reports);
        listen(votes);

        // Timer periods are in server ticks at 20 per second; the configured interval is clamped
        // to at least 10 seconds, so a value of 3 becomes 10 seconds, or 200 ticks.
        int interval = Math.max(10, config().getInt("announcer.interval-seconds", 300));
        timer(announcer::next, interval * 20L, interval * 20L);
        // Playtime milestones are checked every 1200 ticks (once a minute), and the restart
        // countdown advances every 20 ticks (once a second).
        timer(playtime::tick, 1_200L, 1_200L);
        timer(restart::tick, 20L, 20L);

        command("daily").aliases("dailyrewards", "dailyreward").permission("core.daily").playerOnly()
                .description("Daily rewards").executor((sender, label, args) -> daily.open((Player) sender))
                .completer((sender, args) -> List.of()).register();

        command("playtimerewards").aliases("ptrewards", "playtimereward").permission("core.playtimerewards")
                .playerOnly().description("Playtime rewards")
                .executor((sender, label, args) -> playtime.open((Player) sender))
                .completer((sender, args) -> List.of()).register();

        command("report").permission("core.report").playerOnly().description("Report a player")
                .executor((sender, label, args) -> reports.report((Player) sender, args))
                .completer((sender, args) -> args.length == 1 ? CoreCommand.players() : List.of()).register();

        command("reports").permission("core.network.reports").playerOnly().description("View reports")
                .executor((sender, label, args) -> reports.command((Player) sender, args))
                .completer((sender, args) ->
                        args.length == 1 ? List.of("tp", "close", "reopen") : List.of()).register();

        command("helpop").aliases("helpme").permission("core.helpop").playerOnly()
                .description("Ask staff for help")
                .executor((sender, label, args) -> reports.helpop((Player) sender, args))
                .completer((sender, args) -> List.of()).register();

        command("vote").aliases("votes").permission("core.vote").description("Vote links")
                .executor((sender, label, args) -> votes.list(sender))
                .completer((sender, args) -> List.of()).register();

        command("restartnow").permission("core.network.admin").description("Restart the server with a countdown")
                .executor((sender, label, args) -> restartNow(sender, args))
                .completer((sender, args) -> args.length == 1
                        ? List.of("cancel", "10", "30", "60", "300") : List.of()).register();

        command("network").permission("core.network.admin").description("Network admin commands")
                .executor(this::network).completer(this::completeNetwork).register();
    }

    @Override
    protected void onDisable() {
        // onDisable may run without a completed onEnable, so daily can still be null here.
        if (daily != null) {
            daily.shutdown();
        }
    }

    /**
     * Shared by /restartnow and "/network restart"; the only argument read is "cancel" or a
     * countdown length in seconds.
     */
    private void restartNow(CommandSender sender, String[] args) {
        if (args.length == 0) {
            error(sender, "restart-usage");
            return;
        }
        if (args[0].equalsIgnoreCase("cancel")) {
            restart.cancel(sender);
            return;
        }
        // The range 1 to 86400 allows up to one day; number() reports the error itself and returns
        // -1, so only a positive result starts the countdown.
        int seconds = number(sender, args[0], 1, 86400);
        if (seconds > 0) {
            restart.start(sender, seconds);
        }
    }

    private void network(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            msg(sender, "network-usage");
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // The arrow-form switch has no fall-through, so each branch handles its own usage
            // errors; the optional third argument is a vote count from 1 to 100 and defaults to 1.
            case "voteaward", "vote" -> {
                if (args.length < 2) {
                    error(sender, "network-usage");
                    return;
                }
                int count = args.length >= 3 ? number(sender, args[2], 1, 100) : 1;
                if (count > 0) {
                    votes.award(sender, args[1], count);
                }
            }
            case "daily" -> {
                if (args.length >= 3 && args[1].equalsIgnoreCase("reset")) {
                    // The name may belong to an offline player, so the reset runs in resolve's
                    // callback, which can happen later on the main thread.
                    resolve(sender, args[2], (uuid, name) -> daily.reset(sender, uuid, name));
                } else {
                    error(sender, "network-usage");
                }
            }
            case "announce" -> {
                if (args.length < 2) {
                    error(sender, "network-usage");
                    return;
                }
                announcer.broadcast(sender, args[1]);
            }
            case "restart" -> {
                // With no second argument, or with "status", this reports the countdown; anything
                // else, including "cancel", is passed on as a one-element argument array.
                if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
                    restart.status(sender);
                } else {
                    restartNow(sender, new String[]{args[1]});
                }
            }
            default -> error(sender, "network-usage");
        }
    }

    /**
     * Suggestions depend on the argument position: the first position lists the subcommands, and
     * later positions follow the chosen subcommand, accepting "vote" like its alias.
     */
    private List<String> completeNetwork(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return List.of("voteaward", "daily", "announce", "restart");
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "voteaward", "vote" ->
                    args.length == 2 ? CoreCommand.players() : args.length == 3 ? List.of("1", "2", "5") : List.of();
            case "daily" -> args.length == 2 ? List.of("reset")
                    : args.length == 3 ? CoreCommand.players() : List.of();
            case "announce" -> args.length == 2 ? announcer.ids() : List.of();
            case "restart" -> args.length == 2 ? List.of("status", "cancel", "60", "300") : List.of();
            default -> List.of();
        };
    }

    /**
     * A blank or unrecognised timezone id falls back to the system default instead of failing,
     * because ZoneId.of throws on bad ids.
     */
    ZoneId zone() {
        String id = config().getString("settings.timezone", "");
        if (id == null || id.isBlank()) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(id);
        } catch (Exception ignored) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Reads effects.<key> and plays its sound with volume and pitch defaulting to 1.0. A particle
     * is spawned one block above the player's feet only when the configured name resolves; the
     * count is raised to at least 1.
     */
    void fx(Player player, String key) {
        ConfigurationSection fx = config().getConfigurationSection("effects." + key);
        if (fx == null || player == null) {
            return;
        }
        Fx.sound(player, fx.getString("sound"),
                (float) fx.getDouble("volume", 1.0), (float) fx.getDouble("pitch", 1.0));
        Particle particle = Fx.particle(fx.getString("particle"), null);
        if (particle != null) {
            Location at = player.getLocation().add(0, 1, 0);
            Fx.spawn(at, particle, Math.max(1, fx.getInt("count", 10)),
                    fx.getDouble("spread", 0.5), fx.getDouble("speed", 0.02));
        }
    }

    /**
     * Static variant for callers that already hold a section; it plays only the sound and ignores
     * particles.
     */
    static void sound(Player player, ConfigurationSection cfg) {
        if (cfg == null || player == null) {
            return;
        }
        Fx.sound(player, cfg.getString("sound"),
                (float) cfg.getDouble("volume", 1.0), (float) cfg.getDouble("pitch", 1.0));
    }

    /**
     * Non-player senders, such as the console, get the message but no effect.
     */
    void error(CommandSender sender, String key, TagResolver... ph) {
        msg(sender, key, ph);
        if (sender instanceof Player player) {
            fx(player, "error");
        }
    }

    /**
     * Returns -1 on failure, which callers treat as invalid because every min used here is at
     * least 1. For example, "abc" or "0" with min 1 both give -1 after sending invalid-number.
     */
    int number(CommandSender sender, String input, int min, int max) {
        try {
            int value = Integer.parseInt(input);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        error(sender, "invalid-number", Text.ph("input", input));
        return -1;
    }

    /**
     * An exact online name match calls back immediately on the current thread. Otherwise the user
     * store is queried off the main thread, and the callback returns to the main thread because
     * Bukkit API use belongs there. Work is dropped if the module was disabled in the meantime.
     */
    void resolve(CommandSender sender, String name, BiConsumer<UUID, String> then) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            then.accept(online.getUniqueId(), online.getName());
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UUID uuid = plugin.users().findUuid(name);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!isEnabled()) {
                    return;
                }
                if (uuid == null) {
                    error(sender, "never-joined", Text.ph("player", name));
                } else {
                    String known = Bukkit.getOfflinePlayer(uuid).getName();
                    // The stored name of the offline player is preferred over the typed one, and
                    // the typed one is kept when none is known.
                    then.accept(uuid, known != null ? known : name);
                }
            });
        });
    }

    /**
     * Replaces <key> with its value for each key/value pair, and a trailing unpaired key is
     * ignored. For example, fill("Hi <p>", "p", "x") gives "Hi x", and a null raw becomes an empty
     * string.
     */
    static String fill(String raw, String... pairs) {
        String out = raw == null ? "" : raw;
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out = out.replace("<" + pairs[i] + ">", pairs[i + 1]);
        }
        return out;
    }

    /**
     * Parses each element's trimmed string form and silently drops the ones that fail, so ["1", "
     * 2", "a"] gives [1, 2].
     */
    static List<Integer> ints(List<?> list) {
        List<Integer> out = new ArrayList<>();
        for (Object o : list) {
            try {
                out.add(Integer.parseInt(String.valueOf(o).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /**
     * Registers the node only if no plugin has already done so. Players hold it by default when
     * everyone is true; otherwise only operators do.
     */
    static void permission(String name, boolean everyone) {
        PluginManager manager = Bukkit.getPluginManager();
        if (manager.getPermission(name) != null) {
            return;
        }
        manager.addPermission(new Permission(
                name, everyone ? PermissionDefault.TRUE : PermissionDefault.OP));
    }
}
