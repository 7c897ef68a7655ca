/*
 * Runs the combat module: onEnable builds the display, newbie protection and combat listener,
 * registers them plus item cooldowns as event listeners, schedules the display and protection
 * ticks, and registers the /combat and /pvp commands. Tag state lives in plugin.combat() while
 * CombatDisplay mirrors it on screen, so tag and untag here always update both together. The
 * listener reaches the display and protection through package-private accessors and uses the
 * shared helpers below for tagging, duel and world checks, sounds, broadcasts and console
 * commands. onDisable clears the display and the protection tracking set.
 */
package com.norsaria.modules.combat;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.modules.duels.DuelsModule;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Combat tag, combat log, simple kill streaks and newbie PvP protection.
 */
public final class CombatModule extends com.norsaria.module.Module {

    /**
     * These stay null until onEnable runs, which is why onDisable checks them before use.
     */
    private CombatDisplay display;
    private NewbieProtection protection;
    private CombatListener listener;

    public CombatModule(NorsaRia plugin) {
        super(plugin, "combat");
    }

    @Override
    public String displayName() {
        return "Combat";
    }

    @Override
    public String description() {
        return "Combat tag, combat log, kill streaks, PvP protection";
    }

    @Override
    public Material icon() {
        return Material.DIAMOND_SWORD;
    }

    @Override
    protected void onEnable() {
        display = new CombatDisplay(this);
        protection = new NewbieProtection(this);
        listener = new CombatListener(this);

        listen(listener);
        listen(new ItemCooldowns(this));
        listen(protection); // PlayerJoinEvent / PlayerQuitEvent for the protection window

        // The display refreshes every 4 ticks; the protection sweep runs once a second.
        timer(display::tick, 4, 4);
        // Both timer arguments are in ticks, so 20 and 20 means a first run after one second and
        // then once per second at the normal 20 ticks per second.
        timer(protection::tick, 20, 20);

        command("combat")
                .aliases("ct", "combattime", "combatlog")
                .permission("core.combat")
                .executor(this::combatCommand)
                .completer((sender, args) -> {
                    // Untag is the only subcommand and needs the admin permission, so other
                    // senders get no suggestions at all.
                    if (!sender.hasPermission("core.combat.admin")) {
                        return List.of();
                    }
                    if (args.length == 1) {
                        return List.of("untag");
                    }
                    // Player names are offered for any second word, not only after "untag".
                    return args.length == 2 ? CoreCommand.players() : List.of();
                })
                .register();

        command("pvp")
                .aliases("pvpprotection")
                .permission("core.pvp")
                .executor(protection::command)
                .completer((sender, args) -> {
                    // A mutable copy is needed because the admin-only options are appended to it.
                    List<String> options = new ArrayList<>(List.of("status", "enable"));
                    if (sender.hasPermission("core.combat.admin")) {
                        options.addAll(List.of("remove", "give"));
                    }
                    if (args.length == 1) {
                        return options;
                    }
                    // For example, an admin typing "/pvp give A" gets player names, while "/pvp
                    // status A" or a non-admin typing "/pvp remove A" gets an empty list.
                    return args.length == 2
                            && sender.hasPermission("core.combat.admin")
                            && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("give"))
                            ? CoreCommand.players() : List.of();
                })
                .register();
    }

    @Override
    protected void onDisable() {
        // Null checks cover a disable that happens when onEnable never ran or stopped part way.
        if (display != null) {
            display.clearAll();
        }
        if (protection != null) {
            protection.clear();
        }
    }

    /** /combat - check your own tag, or untag a player. */
    private void combatCommand(CommandSender sender, String label, String[] args) {
        // Untag needs both the word and a name; "/combat untag" alone falls through to the
        // sender's own status.
        if (args.length >= 2 && args[0].equalsIgnoreCase("untag")) {
            if (!sender.hasPermission("core.combat.admin")) {
                Text.send(sender, plugin.getConfig().getString("messages.no-permission"));
                return;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                Text.send(sender, plugin.getConfig().getString("messages.player-not-found"),
                        Text.ph("player", args[1]));
                return;
            }
            // The target is untagged without a message or sound; only the admin gets the
            // confirmation.
            untag(target, false);
            msg(sender, "admin-untagged", Text.ph("player", target.getName()));
            return;
        }
        // Players see their own remaining seconds; the console without untag arguments only gets
        // the usage message.
        if (sender instanceof Player player) {
            long left = plugin.combat().remaining(player);
            if (left > 0) {
                msg(player, "status-tagged", Text.ph("seconds", left));
                play(player, "error");
            } else {
                msg(player, "status-free");
                play(player, "info");
            }
            return;
        }
        msg(sender, "usage-combat", Text.ph("label", label));
    }

    // --- accessors for the listener ----------------------------------------------------------

    CombatDisplay display() {
        return display;
    }

    NewbieProtection protection() {
        return protection;
    }

    // --- shared logic ------------------------------------------------------------------------

    /** Tag a player (or refresh an existing tag) against an opponent. */
    void tag(Player player, Player opponent) {
        // Read before tagging, so refreshing an existing tag only resets the timer and skips the
        // first-tag message, sound and flight check.
        boolean wasTagged = plugin.combat().isTagged(player);
        // Clamped to at least one second; a configured 0 or -5 becomes 1, and a missing value
        // gives 15.
        int seconds = Math.max(1, config().getInt("tag.duration", 15));

        plugin.combat().tag(player, seconds);
        display.tagged(player, seconds);

        if (!wasTagged) {
            msg(player, "tagged", Text.ph("player", opponent.getName()), Text.ph("seconds", seconds));
            play(player, "tagged");

            // Flight is only stripped in survival and adventure; creative and spectator players
            // keep it, as do players with the bypass permission.
            if (config().getBoolean("tag.disable-flight", true)
                    && player.isFlying()
                    && !player.hasPermission("core.combat.bypass")
                    && (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE)) {
                player.setFlying(false);
                // Clearing allowFlight as well stops the player switching flight straight back on
                // while tagged.
                player.setAllowFlight(false);
                msg(player, "flight-disabled");
            }
        }
    }

    /** Remove a combat tag, optionally informing the player. */
    void untag(Player player, boolean notify) {
        // Both the stored tag and its display are cleared, otherwise the display would keep
        // showing a tag that no longer exists.
        plugin.combat().untag(player);
        display.remove(player);
        if (notify) {
            msg(player, "untagged");
            play(player, "untagged");
        }
    }

    /** True while a player is in a duel of an enabled duels module. */
    boolean inDuel(Player player) {
        // A missing or disabled duels module counts as not in a duel.
        DuelsModule duels = plugin.modules().get(DuelsModule.class);
        return duels != null && duels.isEnabled() && duels.inDuel(player);
    }

    /** True when PvP is force-disabled through the combat module in this world. */
    boolean pvpDisabled(World world) {
        // World names are compared ignoring case, so "World_Nether" in the list matches a world
        // named "world_nether".
        for (String name : config().getStringList("disabled-worlds")) {
            if (name.equalsIgnoreCase(world.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Play one of the {@code sounds} entries (supports the nested form with volume/pitch). */
    void play(Player player, String name) {
        // A sounds entry is either a section with sound, volume and pitch, or a plain string;
        // volume and pitch default to 1.0 in both forms.
        ConfigurationSection section = config().getConfigurationSection("sounds." + name);
        if (section != null) {
            Fx.sound(player,
                    section.getString("sound"),
                    (float) section.getDouble("volume", 1.0),
                    (float) section.getDouble("pitch", 1.0));
        } else {
            Fx.sound(player, config().getString("sounds." + name), 1f, 1f);
        }
    }

    /** Broadcast a rendered announcement to all online players and console. */
    void broadcast(String raw, TagResolver... placeholders) {
        // A null or empty message turns the announcement off; otherwise every online player and
        // the console get the same rendered text.
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            Text.send(online, raw, placeholders);
        }
        Text.send(Bukkit.getConsoleSender(), raw, placeholders);
    }

    /** Run console commands from a *-commands list, substituting the player and killer names. */
    void runCommands(List<String> commands, String player, String killer) {
        for (String command : commands) {
            // A null killer becomes an empty string; for example "/say <player> was slain by
            // <killer>" with player "Al" and killer "Bo" becomes "say Al was slain by Bo".
            String line = command.replace("<player>", player)
                    .replace("<killer>", killer == null ? "" : killer);
            // The leading slash is stripped because dispatchCommand takes the command without it.
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
        }
    }

    static String time(long seconds) {
        return Format.time(seconds);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's default locale.
     */
    static String lower(String input) {
        return input.toLowerCase(Locale.ROOT);
    }
}
