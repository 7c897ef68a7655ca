/*
 * Entry point of the utility module. onEnable starts the vanish service, then registers the
 * command groups and sudo; onDisable shuts down player commands and vanish. Package-private
 * shortcuts expose Module's command, listener, timer and message methods to the helper classes.
 * Static helpers take any Module and read that module's own config, so other modules share the
 * not-found, permission, usage, sound and particle handling. Vanish visibility is decided in
 * hiddenFrom, and through hidden for other modules, which lookups and name lists use to treat
 * vanished players as absent.
 */
package com.norsaria.modules.utility;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.module.Module;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Fx;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

public final class UtilityModule extends com.norsaria.module.Module {

    private VanishService vanish;
    private PlayerCommands players;

    public UtilityModule(NorsaRia plugin) {
        super(plugin, "utility");
    }

    @Override
    public String displayName() {
        return "Utility";
    }

    @Override
    public String description() {
        return "Fly, heal, vanish, workstations, stats, settings & more";
    }

    @Override
    public Material icon() {
        return Material.CRAFTING_TABLE;
    }

    @Override
    protected void onEnable() {
        // Only vanish and players are kept in fields, because onDisable must call their disable
        // methods; the other command groups are not retained.
        vanish = new VanishService(this);
        vanish.enable();

        players = new PlayerCommands(this);
        players.register();
        new StationCommands(this).register();
        new WorldCommands(this).register();
        new LinkCommands(this).register();
        new UtilityMenus(this).register();
        registerSudo();
    }

    private void registerSudo() {
        cmd("sudo", "core.sudo")
                .description("Run a command as another player")
                .executor((sender, label, args) -> {
                    // Needs a target name plus at least one word of command.
                    if (args.length < 2) {
                        Text.send(sender, config().getString("messages.sudo-usage",
                                        "<gray>Usage: <white>/<label> <player> <command...></white> <dark_gray>(c:text = chat)"),
                                Text.ph("label", label));
                        return;
                    }
                    // Exact name match, unlike findOnline, which uses Bukkit.getPlayer and can
                    // match a name prefix.
                    Player target = Bukkit.getPlayerExact(args[0]);
                    if (target == null) {
                        Text.send(sender, plugin.getConfig().getString("messages.player-not-found"),
                                Text.ph("player", args[0]));
                        return;
                    }
                    // Exempt targets are protected only from player senders who are neither op nor
                    // the target; the console is never refused here.
                    if (sender instanceof Player && !sender.isOp() && !sender.equals(target)
                            && target.hasPermission("core.sudo.exempt")) {
                        Text.send(sender, plugin.getConfig().getString("messages.no-permission"));
                        return;
                    }
                    // The remaining arguments are joined with single spaces: "/sudo Alex /say hi
                    // there" yields "say hi there".
                    String command = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                    if (command.startsWith("/")) command = command.substring(1);
                    // The leading slash is stripped first, so both "c:hello" and "/c:hello" make
                    // the target say "hello" in chat instead of running a command.
                    if (command.startsWith("c:")) {
                        target.chat(command.substring(2));
                    } else {
                        target.performCommand(command);
                    }
                    Text.send(sender, config().getString("messages.sudo-done",
                                    "<green>Ran <white>/<command></white> as <white><player></white>."),
                            Text.ph("command", command), Text.ph("player", target.getName()));
                })
                .completer((sender, args) -> args.length == 1 ? CoreCommand.players() : List.of())
                .register();
    }

    @Override
    protected void onDisable() {
        // The null checks let onDisable run even when onEnable never reached these assignments.
        if (players != null) players.disable();
        if (vanish != null) vanish.disable();
    }

    public VanishService vanish() {
        return vanish;
    }

    /**
     * Whether a vanished player should be hidden from this viewer.
     */
    public boolean hiddenFrom(Player target, CommandSender viewer) {
        // True only when vanish exists, the target is vanished, the viewer is not the target and
        // the viewer lacks the see permission; the console is hidden from unless it has that
        // permission.
        return vanish != null && vanish.isVanished(target)
                && !(viewer instanceof Player player && player.equals(target))
                && !viewer.hasPermission(vanish.seePermission());
    }

    /**
     * Every utility command is created through here, pairing the name with its permission node.
     */
    CoreCommand cmd(String name, String permission) {
        return command(name).permission(permission);
    }

    void register(Listener listener) {
        listen(listener);
    }

    BukkitTask repeat(Runnable task, long delay, long period) {
        return timer(task, delay, period);
    }

    /**
     * The instance shortcuts below pass this module, so the static helpers read the utility
     * module's config.
     */
    void global(CommandSender to, String key, TagResolver... placeholders) {
        global(this, to, key, placeholders);
    }

    void noPermission(CommandSender sender) {
        noPermission(this, sender);
    }

    void usage(CommandSender sender, String key, String label) {
        usage(this, sender, key, label);
    }

    Player findOnline(CommandSender sender, String name) {
        return findOnline(this, sender, name);
    }

    Player targetOrSelf(CommandSender sender, String[] args, int index, String permc, String usageKey, String label) {
        return targetOrSelf(this, sender, args, index, permc, usageKey, label);
    }

    List<String> visibleNames(CommandSender sender) {
        return visibleNames(this, sender);
    }

    void play(Player player, String key) {
        play(this, player, key);
    }

    void particles(Player player, String key) {
        particles(this, player, key);
    }

    // The helpers below also serve the essentials module: each reads the messages and sounds of
    // the module it is given.

    public static void global(Module module, CommandSender to, String key, TagResolver... placeholders) {
        // Reads from the plugin's main config, not the module's, and sends an empty string when
        // the key is missing.
        Text.send(to, module.plugin().getConfig().getString("messages." + key, ""), placeholders);
    }

    public static void noPermission(Module module, CommandSender sender) {
        global(module, sender, "no-permission");
        if (sender instanceof Player player) play(module, player, "error");
    }

    public static void usage(Module module, CommandSender sender, String key, String label) {
        // Usage text is the module's own message "usage-" + key, with the typed label filled in.
        module.msg(sender, "usage-" + key, Text.ph("label", label));
        if (sender instanceof Player player) play(module, player, "error");
    }

    public static Player findOnline(Module module, CommandSender sender, String name) {
        Player player = Bukkit.getPlayer(name);
        // A vanished player the sender may not see gets the same not-found message and error sound
        // as an offline one.
        if (player == null || hidden(module, player, sender)) {
            global(module, sender, "player-not-found", Text.ph("player", name));
            if (sender instanceof Player feedback) play(module, feedback, "error");
            return null;
        }
        return player;
    }

    public static Player targetOrSelf(Module module, CommandSender sender, String[] args, int index, String permc,
                                      String usageKey, String label) {
        // Naming yourself, case-insensitively, skips the others check; any other name needs permc
        // + ".others", e.g. core.fly.others. With no argument, players target themselves and the
        // console gets the usage text. A null return means a message was already sent.
        if (args.length > index) {
            if (sender instanceof Player self && self.getName().equalsIgnoreCase(args[index])) return self;
            if (!sender.hasPermission(permc + ".others")) {
                noPermission(module, sender);
                return null;
            }
            return findOnline(module, sender, args[index]);
        }
        if (sender instanceof Player self) return self;
        usage(module, sender, usageKey, label);
        return null;
    }

    public static List<String> visibleNames(Module module, CommandSender sender) {
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> !hidden(module, player, sender))
                .map(Player::getName)
                .toList();
    }

    /** {@link #hiddenFrom} of the utility module; nobody is hidden while it is off. */
    public static boolean hidden(Module module, Player target, CommandSender viewer) {
        // The utility module is fetched from the plugin's registry, so callers in other modules
        // need no reference to it; if it is absent or disabled, nobody is hidden.
        UtilityModule utility = module.plugin().modules().get(UtilityModule.class);
        return utility != null && utility.isEnabled() && utility.hiddenFrom(target, viewer);
    }

    public static void play(Module module, Player player, String key) {
        // A sounds.<key> entry may be a section with sound, volume and pitch, or a plain sound
        // name played at volume 1 and pitch 1.
        var section = module.config().getConfigurationSection("sounds." + key);
        if (section != null) {
            Fx.sound(player, section.getString("sound"),
                    (float) section.getDouble("volume", 1.0),
                    (float) section.getDouble("pitch", 1.0));
        } else {
            Fx.sound(player, module.config().getString("sounds." + key), 1.0f, 1.0f);
        }
    }

    public static void particles(Module module, Player player, String key) {
        var section = module.config().getConfigurationSection("particles." + key);
        // A missing section or an unresolved particle name spawns nothing.
        if (section == null) return;
        org.bukkit.Particle particle = Fx.particle(section.getString("particle"), null);
        if (particle == null) return;
        var location = player.getLocation().add(0, section.getDouble("height", 1.0), 0);
        Fx.spawn(location, particle, section.getInt("count", 20),
                section.getDouble("spread", 0.4), section.getDouble("speed", 0.02));
    }

    /**
     * Resolves a username to a User — from the live world if they're online, otherwise
     * from storage off the main thread — then delivers it back on the main thread.
     */
    void lookupUser(CommandSender sender, String name, Consumer<User> callback) {
        Player live = Bukkit.getPlayerExact(name);
        // A vanished player hidden from the sender takes the storage path, so the result gives no
        // sign that they are online.
        if (live != null && !hiddenFrom(live, sender)) {
            callback.accept(plugin.users().get(live));
            return;
        }
        // Name and user loading run off the main thread, and the result is handed back with
        // runTask so the callback runs on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            var uuid = plugin.users().findUuid(name);
            User user = uuid == null ? null : plugin.users().loadOffline(uuid);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The module may have been disabled while loading; the result is then dropped
                // silently.
                if (!isEnabled()) return;
                // Null covers both an unknown name and a stored UUID that did not load.
                if (user == null) {
                    msg(sender, "never-joined", Text.ph("player", name));
                    if (sender instanceof Player feedback) play(feedback, "error");
                } else {
                    callback.accept(user);
                }
            });
        });
    }

    String date(long millis) {
        return date(this, millis);
    }

    public static String date(Module module, long millis) {
        try {
            // The pattern comes from config on each call; an invalid pattern throws
            // IllegalArgumentException and falls back to "dd MMM yyyy". Month names are always
            // English.
            return new SimpleDateFormat(module.config().getString("date-format", "dd MMM yyyy, HH:mm"),
                    Locale.ENGLISH).format(new Date(millis));
        } catch (IllegalArgumentException e) {
            return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(millis));
        }
    }

    static String lower(String input) {
        // Locale.ROOT keeps command names independent of the server locale, e.g. no Turkish
        // dotless i.
        return input.toLowerCase(Locale.ROOT);
    }
}
