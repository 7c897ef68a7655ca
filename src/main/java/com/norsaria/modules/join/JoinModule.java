/*
 * Handles player arrival and departure messages, first-join extras, the /motd command and the
 * server-list reply. onEnable must run first: it loads the placeholder settings and join.yml,
 * whose unique-joins counter is read by onJoin, uniqueJoins and onPing. onJoin picks which join
 * message to show, bumps the counter for first joins, and schedules the firework, kit, commands,
 * welcome title and MOTD through delay. Tasks scheduled through delay do nothing if the module has
 * been disabled by the time they run. onFireworkDamage cancels damage from the fireworks that
 * firework tags, and onPing rewrites the MOTD, max players and hover sample.
 */
package com.norsaria.modules.join;

import com.norsaria.NorsaRia;
import com.norsaria.modules.kits.KitsModule;
import com.norsaria.modules.scoreboard.Placeholders;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;
import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;

public final class JoinModule extends com.norsaria.module.Module implements Listener {

    /**
     * Backing file for data; each change to the counter is written back through saveData.
     */
    private File dataFile;
    private YamlConfiguration data;
    /**
     * Parsed once in onEnable and passed to every Placeholders.of call, so config edits only apply
     * after the module is enabled again.
     */
    private Placeholders.Settings settings;

    public JoinModule(NorsaRia plugin) {
        super(plugin, "join");
    }

    @Override
    public String displayName() {
        return "Join & MOTD";
    }

    @Override
    public String description() {
        return "Join/quit messages, welcome titles, first-join extras, MOTD";
    }

    @Override
    public Material icon() {
        return Material.OAK_DOOR;
    }

    @Override
    protected void onEnable() {
        settings = Placeholders.Settings.from(config().getConfigurationSection("placeholders"));
        dataFile = dataFile("join.yml");
        data = YamlConfiguration.loadConfiguration(dataFile);
        // Seed the unique join counter from the number of known users the first time.
        if (!data.contains("unique-joins")) {
            // COUNT(*) yields a single row, so the list holds one value; an empty list falls back
            // to 0. With 120 users the counter starts at 120, and the next new player becomes
            // number 121.
            List<Integer> migrated = plugin.database().query(
                "SELECT COUNT(*) FROM users", rs -> rs.getInt(1));
            data.set("unique-joins", migrated.isEmpty() ? 0 : migrated.get(0));
            saveData();
        }
        listen(this);

        command("motd").permission("core.motd").playerOnly()
            .description("Show the message of the day")
            .executor((sender, label, args) -> sendMotd((Player) sender))
            .completer((sender, args) -> List.of())
            .register();
    }

    /**
     * Errors are logged rather than thrown, so a join still proceeds and the in-memory counter
     * stays ahead of the file.
     */
    private void saveData() {
        try {
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save data/join.yml", e);
        }
    }

    /**
     * Reads 0 while the key is absent.
     */
    public int uniqueJoins() {
        return data.getInt("unique-joins");
    }

    // -------------------------------------------------------------------------
    // Join / quit
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        boolean first = plugin.users().isFirstJoin(player);
        int number = uniqueJoins();
        // For a first join, number becomes the new player's ordinal (counter 41 gives #42) and is
        // saved at once. Returning players see the current total unchanged.
        if (first) {
            number++;
            data.set("unique-joins", number);
            saveData();
        }
        TagResolver ph = TagResolver.resolver(
            Placeholders.of(player, settings), Text.ph("number", number));

        // Order matters: silent players get no message at all, then a first-join broadcast may
        // replace the normal line, and otherwise the rank format is used. An empty format yields
        // null, which hides the message.
        if (silent(player)) {
            event.joinMessage(null);
        } else if (first && config().getBoolean("first-join.enabled", true)
            && config().getBoolean("first-join.replace-join-message", true)) {
            event.joinMessage(null);
            broadcast(config().getString("first-join.broadcast", ""), ph);
        } else if (config().getBoolean("join-message.enabled", true)) {
            String format = format("join-message", player);
            event.joinMessage(format.isEmpty() ? null : Text.parse(format, ph));
        }

        if (first && config().getBoolean("first-join.enabled", true)) {
            // When replacement is off, the broadcast is sent in addition to the normal join line,
            // but is still withheld for silent players.
            if (!config().getBoolean("first-join.replace-join-message", true) && !silent(player)) {
                broadcast(config().getString("first-join.broadcast", ""), ph);
            }
            if (config().getBoolean("first-join.firework.enabled", true)) {
                delay(() -> firework(player), 10);
            }
            if (config().getBoolean("first-join.give-kit", true)) {
                // KitsModule is looked up when the task runs, so a kit is only given if that
                // module is present and enabled and the player is still online then.
                delay(() -> {
                    KitsModule kits = plugin.modules().get(KitsModule.class);
                    if (player.isOnline() && kits != null && kits.isEnabled()) {
                        kits.giveFirstJoinKit(player);
                    }
                }, Math.max(1, config().getLong("first-join.kit-delay", 5)));
            }
            runCommands(player, config().getStringList("commands.first-join"));
        }
        runCommands(player, config().getStringList("commands.join"));

        // The first-join welcome section is used only if it exists in the config; otherwise first
        // joins get the regular welcome.
        String section = first && config().contains("first-join.welcome") ? "first-join.welcome" : "welcome";
        int joinNumber = number;
        // The resolver is rebuilt inside the task so placeholders reflect the player's state after
        // the welcome.delay wait (default 20 ticks, at least 1).
        delay(() -> {
            if (!player.isOnline()) {
                return;
            }
            TagResolver post = TagResolver.resolver(
                Placeholders.of(player, settings), Text.ph("number", joinNumber));
            welcome(player, section, post);
            if (config().getBoolean("motd.enabled", true)) {
                sendMotd(player);
            }
        }, Math.max(1, config().getLong("welcome.delay", 20)));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // A null quit message hides it, both for silent players and when quit messages are
        // disabled.
        if (silent(player) || !config().getBoolean("quit-message.enabled", true)) {
            event.quitMessage(null);
            return;
        }
        String format = format("quit-message", player);
        event.quitMessage(format.isEmpty() ? null : Text.parse(format, Placeholders.of(player, settings)));
    }

    private boolean silent(Player player) {
        // Silent means vanished (when silent.vanished is on) or holding the permission named in
        // the config.
        return (config().getBoolean("silent.vanished", true) && Placeholders.isVanished(player))
            || player.hasPermission(config().getString("silent.permission", "core.join.silent"));
    }

    /** Picks the format for the player's rank id, falling back to default. */
    private String format(String path, Player player) {
        // The rank id is lowercased, so config keys must be lowercase: rank "VIP" looks up
        // formats.vip. With neither that key nor formats.default set, the result is "", which
        // callers treat as no message.
        String rank = plugin.prefixes().rankId(player).toLowerCase(Locale.ROOT);
        String specific = config().getString(path + ".formats." + rank);
        return specific != null ? specific : config().getString(path + ".formats.default", "");
    }

    private void broadcast(String raw, TagResolver ph) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The text goes to the whole server, and the first-join sound plays for every player
        // online at that moment, the new player included.
        Component message = Text.parse(raw, ph);
        Bukkit.getServer().sendMessage(message);
        String sound = config().getString("first-join.broadcast-sound", "");
        if (!sound.isEmpty()) {
            Bukkit.getOnlinePlayers().forEach(p -> Fx.sound(p, sound, 0.6f, 1.2f));
        }
    }

    private void welcome(Player player, String path, TagResolver ph) {
        ConfigurationSection section = config().getConfigurationSection(path);
        // A missing section or enabled: false skips both the title and the sound.
        if (section == null || !section.getBoolean("enabled", true)) {
            return;
        }
        String title = section.getString("title", "");
        String subtitle = section.getString("subtitle", "");
        // The title is shown if either line is set; fade-in, stay and fade-out default to 10, 60
        // and 20.
        if (!title.isEmpty() || !subtitle.isEmpty()) {
            Text.title(player, title, subtitle, section.getInt("fade-in", 10), section.getInt("stay", 60),
                section.getInt("fade-out", 20), ph);
        }
        String sound = section.getString("sound", "");
        if (!sound.isEmpty()) {
            Fx.sound(player, sound, (float) section.getDouble("volume", 1), (float) section.getDouble("pitch", 1));
        }
    }

    private void sendMotd(Player player) {
        TagResolver ph = Placeholders.of(player, settings);
        for (String line : config().getStringList("motd.lines")) {
            // Empty lines become a single space so they still print as blank rows; other lines
            // pass through Placeholders.papi before the tag resolver is applied.
            Text.sendPlain(player, line.isEmpty() ? " " : Placeholders.papi(player, line), ph);
        }
    }

    /**
     * Runs configured commands. Supports "console:", "player:" prefixes and
     * "<player>" / "%player%" / "<uuid>" substitution.
     */
    private void runCommands(Player player, List<String> commands) {
        for (String line : commands) {
            // Substitution happens before the prefix check, so placeholders work with any prefix.
            String command = line.replace("<player>", player.getName())
                .replace("%player%", player.getName())
                .replace("<uuid>", player.getUniqueId().toString());
            // The prefix match ignores case, so "Player: /spawn" makes the player run "spawn" two
            // ticks later if still online.
            if (command.regionMatches(true, 0, "player:", 0, 7)) {
                String cmd = command.substring(7).trim();
                delay(() -> {
                    if (player.isOnline()) {
                        player.performCommand(strip(cmd));
                    }
                }, 2);
            } else {
                // Lines without a player prefix run from the console; the console prefix is
                // optional, so "say hi" and "console:say hi" behave the same.
                String cmd = command.regionMatches(true, 0, "console:", 0, 8)
                    ? command.substring(8).trim() : command.trim();
                delay(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), strip(cmd)), 2);
            }
        }
    }

    /**
     * Only one leading slash is removed.
     */
    private static String strip(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /**
     * Each deferred task first checks isEnabled, so tasks queued before the module is disabled run
     * as no-ops.
     */
    private void delay(Runnable runnable, long ticks) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (isEnabled()) {
                runnable.run();
            }
        }, ticks);
    }

    // -------------------------------------------------------------------------
    // First-join firework
    // -------------------------------------------------------------------------

    private void firework(Player player) {
        // The player may have left during the 10-tick wait.
        if (!player.isOnline()) {
            return;
        }
        ConfigurationSection section = config().getConfigurationSection("first-join.firework");
        // The spawn callback configures the entity before it is added to the world, so the damage
        // tag is in place from the start.
        Firework firework = player.getWorld().spawn(
            player.getLocation().add(0, 1, 0), Firework.class, fw -> {
                FireworkMeta meta = fw.getFireworkMeta();
                FireworkEffect.Builder effect = FireworkEffect.builder()
                    .with(type(section == null ? null : section.getString("type")))
                    .withColor(colors(section == null ? List.of() : section.getStringList("colors"),
                        Color.fromRGB(0xA855F7)))
                    .withFade(colors(section == null ? List.of() : section.getStringList("fade-colors"),
                        Color.fromRGB(0xEC4899)))
                    .flicker(section != null && section.getBoolean("flicker", true))
                    .trail(section != null && section.getBoolean("trail", true));
                meta.addEffect(effect.build());
                // Power is clamped to 0 through 3: a configured 5 becomes 3 and -1 becomes 0;
                // without a section it is 1.
                meta.setPower(Math.max(0, Math.min(3, section == null ? 1 : section.getInt("power", 1))));
                fw.setFireworkMeta(meta);
                fw.getPersistentDataContainer().set(plugin.key("join_firework"), PersistentDataType.BYTE, (byte) 1);
            });
        // A positive detonate-after (ticks) forces an early burst; isValid skips rockets that have
        // already exploded or been removed.
        if (section != null && section.getInt("detonate-after", 0) > 0) {
            delay(() -> {
                if (firework.isValid()) {
                    firework.detonate();
                }
            }, section.getInt("detonate-after"));
        }
    }

    /**
     * A null or unknown name gives BALL_LARGE; "star" matches STAR because the name is uppercased
     * first.
     */
    private static FireworkEffect.Type type(String name) {
        try {
            return name == null ? FireworkEffect.Type.BALL_LARGE
                : FireworkEffect.Type.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return FireworkEffect.Type.BALL_LARGE;
        }
    }

    /**
     * Each entry is read as hex with an optional '#'. NumberFormatException is an
     * IllegalArgumentException, so ["#FF0000", "blue"] keeps only red. If every entry fails, the
     * fallback is used so the effect always has a colour.
     */
    private static List<Color> colors(List<String> hexes, Color fallback) {
        List<Color> colors = new ArrayList<>();
        for (String hex : hexes) {
            try {
                colors.add(Color.fromRGB(Integer.parseInt(hex.replace("#", ""), 16)));
            } catch (IllegalArgumentException ignored) {
                // bad color, skipped
            }
        }
        if (colors.isEmpty()) {
            colors.add(fallback);
        }
        return colors;
    }

    /** Join fireworks should never hurt anyone. */
    @EventHandler(ignoreCancelled = true)
    public void onFireworkDamage(EntityDamageByEntityEvent event) {
        // Only fireworks carrying the join tag are affected; other fireworks still deal damage.
        if (event.getDamager() instanceof Firework firework
            && firework.getPersistentDataContainer().has(plugin.key("join_firework"), PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    // -------------------------------------------------------------------------
    // Server list ping
    // -------------------------------------------------------------------------

    @EventHandler
    public void onPing(PaperServerListPingEvent event) {
        ConfigurationSection section = config().getConfigurationSection("server-list");
        if (section == null || !section.getBoolean("enabled", true)) {
            return;
        }
        // One entry is picked at random for each ping. A missing line becomes an empty string, and
        // the two lines are joined with a newline tag.
        List<Map<?, ?>> motds = section.getMapList("motds");
        if (!motds.isEmpty()) {
            Map<?, ?> motd = motds.get(ThreadLocalRandom.current().nextInt(motds.size()));
            Object line1 = motd.get("line-1");
            Object line2 = motd.get("line-2");
            TagResolver ph = TagResolver.resolver(
                Text.ph("online", event.getNumPlayers()), Text.ph("max", event.getMaxPlayers()),
                Text.ph("unique", uniqueJoins()));
            event.motd(Text.parse(String.valueOf(line1 == null ? "" : line1) + "<newline>"
                + String.valueOf(line2 == null ? "" : line2), ph));
        }
        // The default of -1 leaves the server's value alone, while 0 is applied as given.
        int max = section.getInt("max-players", -1);
        if (max >= 0) {
            event.setMaxPlayers(max);
        }
        List<String> hover = section.getStringList("hover-lines");
        if (!hover.isEmpty()) {
            // The real player sample is replaced by the configured lines. Each line is serialized
            // to legacy section codes and given a random UUID.
            event.getListedPlayers().clear();
            for (String line : hover) {
                String legacy = LegacyComponentSerializer.legacySection().serialize(
                    Text.parse(line, Text.ph("online", event.getNumPlayers()), Text.ph("max", event.getMaxPlayers())));
                event.getListedPlayers().add(
                    new PaperServerListPingEvent.ListedPlayerInfo(legacy, UUID.randomUUID()));
            }
        }
    }
}
