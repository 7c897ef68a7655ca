/*
 * Runs random-teleport searches from start to arrival. The command or the menu calls start, which
 * checks permission, cooldown, combat tag and cost, then either hands the search to the finder
 * through begin or queues it when the concurrent limit is reached. The finder reports back through
 * found or failed, and those two paths and cancel all pass through finish, which frees the slot
 * and pumps the queue. The searches map, queue and running counter are shared state that these
 * paths keep in step, while the repeating animate timer reads the same map to draw actionbars,
 * particles and sounds. Money paid up front is returned on cancel, quit, reload, search failure or
 * a failed teleport.
 */
package com.norsaria.modules.rtp;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.compat.Compat;
import com.norsaria.gui.Gui;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Random teleport with an animated actionbar / particles / sound while
 * searching, a title on arrival, per-world costs, GUI-based world selection,
 * admin-forced teleports and refunds for cancelled searches.
 */
public final class RtpModule extends com.norsaria.module.Module implements Listener {

    /**
     * Permission prefix whose suffix cooldownSeconds parses as a cooldown length in seconds, so
     * core.rtp.cooldown.60 means 60 seconds.
     */
    private static final String COOLDOWN_PREFIX = "core.rtp.cooldown.";
    /**
     * User setting key holding the epoch-millisecond time the cooldown ends, stored as a decimal
     * string.
     */
    private static final String COOLDOWN_SETTING = "rtp.cooldown-until";

    /**
     * Keys are lowercased config names; LinkedHashMap keeps config order, so the first entry is
     * the fallback when no default world resolves.
     */
    private final Map<String, RtpWorld> worlds = new LinkedHashMap<>();
    /**
     * One entry per player with a live search, whether running or queued; start rejects a second
     * search while an entry exists.
     */
    private final Map<UUID, RtpSearch> searches = new HashMap<>();
    /** Waiting in line when max-concurrent-searches is reached. */
    private final Deque<RtpSearch> queue = new ArrayDeque<>();
    /**
     * Menus opened per player, remembered so onDisable can close them.
     */
    private final Map<UUID, Inventory> openGuis = new HashMap<>();
    private final RtpFinder finder;
    private final RtpMenu menu;
    /**
     * Number of searches handed to the finder and not yet finished, compared with maxConcurrent to
     * choose between begin and the queue.
     */
    private int running;
    /**
     * Animation tick counter, advanced only while searches exist; it drives the dot cycle, the
     * spiral angle and the sound cadence.
     */
    private int frame;

    public RtpModule(NorsaRia plugin) {
        super(plugin, "rtp");
        this.finder = new RtpFinder(plugin);
        this.menu = new RtpMenu(this);
    }

    @Override public String displayName() { return "Random Teleport"; }
    @Override public String description() { return "Safe async /rtp with a world selector"; }
    @Override public Material icon() { return Material.FILLED_MAP; }

    @Override
    protected void onEnable() {
        loadWorlds();
        finder.reload(config());
        listen(this);
        command("rtp")
                .aliases("wild", "randomtp", "wilderness", "rtpgui")
                .permission("core.rtp").description("Random teleport")
                .executor(this::execute).completer(this::complete).register();
        // The interval is clamped to at least one tick, so a configured 0 or negative value
        // becomes 1.
        long every = Math.max(1L, config().getLong("searching.animation-interval-ticks", 4L));
        timer(this::animate, every, every);
    }

    @Override
    protected void onDisable() {
        queue.clear();
        // A copy is needed because the map is cleared before the refunds below run.
        List<RtpSearch> all = new ArrayList<>(searches.values());
        // The cancelled flag makes any finder callback that still arrives return at once in found
        // or failed, so no second refund or teleport happens.
        for (RtpSearch search : all) search.cancelled = true;
        searches.clear();
        // The counter is reset directly because these searches are dropped without going through
        // finish.
        running = 0;
        for (RtpSearch search : all) {
            refund(search);
            Player player = Bukkit.getPlayer(search.player);
            if (player != null) msg(player, "cancelled-reload");
        }
        for (Map.Entry<UUID, Inventory> entry : openGuis.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // A menu is closed only if it is still the player's top inventory, so an inventory
            // opened since then is left alone.
            if (player != null && Compat.topInventory(player) == entry.getValue()) player.closeInventory();
        }
        openGuis.clear();
    }

    private void loadWorlds() {
        worlds.clear();
        ConfigurationSection section = config().getConfigurationSection("worlds");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection world = section.getConfigurationSection(key);
            // Entries that are not sections or have enabled set to false are skipped; with no
            // worlds section the map stays empty.
            if (world == null || !world.getBoolean("enabled", true)) continue;
            worlds.put(key.toLowerCase(Locale.ROOT), RtpWorld.from(key, world));
        }
    }

    // -------------------------------------------------- command

    private void execute(CommandSender sender, String label, String[] args) {
        // The admin form is checked before the Player check so the console can force teleports; a
        // sender without core.rtp.admin who types "player" falls through and it is treated as a
        // world name.
        if (args.length > 0 && args[0].equalsIgnoreCase("player")
                && sender.hasPermission("core.rtp.admin")) {
            forced(sender, label, args);
            return;
        }
        if (!(sender instanceof Player player)) {
            msg(sender, "usage-admin", Text.ph("label", label));
            return;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("cancel")) {
            RtpSearch search = searches.get(player.getUniqueId());
            if (search == null) {
                msg(player, "nothing-to-cancel");
                sound(player, "error");
            } else {
                cancel(search, "cancelled");
            }
            return;
        }
        // With no arguments the menu opens when gui.enabled; otherwise default-world is used, then
        // the first configured world.
        if (args.length == 0) {
            if (config().getBoolean("gui.enabled", true)) {
                menu.open(player);
                return;
            }
            RtpWorld world = world(config().getString("default-world", "overworld"));
            if (world == null) world = worlds.values().stream().findFirst().orElse(null);
            if (world == null) { msg(player, "no-worlds"); return; }
            start(player, world, false, null);
            return;
        }
        // world accepts either a config key or a Bukkit world name, in any case.
        RtpWorld world = world(args[0]);
        if (world == null) {
            msg(player, "unknown-world", Text.ph("world", args[0]),
                    Text.ph("worlds", String.join(", ", worldKeys(player))));
            sound(player, "error");
            return;
        }
        start(player, world, false, null);
    }

    /**
     * Expected arguments are player, a target name and an optional world.
     */
    private void forced(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            msg(sender, "usage-admin", Text.ph("label", label));
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            Text.send(sender, plugin.getConfig().getString("messages.player-not-found"),
                    Text.ph("player", args[1]));
            return;
        }
        RtpWorld world = args.length > 2 ? world(args[2]) : null;
        // A world that is named but does not resolve is an error, not a reason to fall back.
        if (world == null && args.length > 2) {
            msg(sender, "unknown-world", Text.ph("world", args[2]),
                    Text.ph("worlds", String.join(", ", worlds.keySet())));
            return;
        }
        if (world == null) {
            // Admin default: the world the target is standing in.
            for (RtpWorld candidate : worlds.values()) {
                if (candidate.worldName().equalsIgnoreCase(target.getWorld().getName())) world = candidate;
            }
            if (world == null) world = world(config().getString("default-world", "overworld"));
            if (world == null) world = worlds.values().stream().findFirst().orElse(null);
        }
        if (world == null) { msg(sender, "no-worlds"); return; }
        // Success is reported only when start returned true; on failure start has already sent its
        // message to this sender.
        if (start(target, world, true, sender)) {
            msg(sender, "admin-started", Text.ph("player", target.getName()),
                    Text.phParsed("world", world.displayName()));
        }
    }

    private List<String> complete(CommandSender sender, String[] args) {
        boolean admin = sender.hasPermission("core.rtp.admin");
        if (args.length == 1) {
            // World keys are offered only to players and filtered by permission, while the admin
            // third argument lists every key.
            List<String> options = new ArrayList<>(sender instanceof Player player ? worldKeys(player) : List.of());
            options.add("cancel");
            if (admin) options.add("player");
            return options;
        }
        if (admin && args[0].equalsIgnoreCase("player")) {
            if (args.length == 2) return CoreCommand.players();
            if (args.length == 3) return new ArrayList<>(worlds.keySet());
        }
        return List.of();
    }

    // -------------------------------------------------- searching

    /**
     * Begin (or queue) an rtp search. Returns false when nothing was started.
     */
    boolean start(Player player, RtpWorld settings, boolean forced, CommandSender by) {
        // Messages for checks that also apply to forced starts go to the admin when one is given;
        // the error sound plays only when the player started it personally.
        CommandSender feedback = by != null ? by : player;
        if (searches.containsKey(player.getUniqueId())) {
            msg(feedback, "already-searching", Text.ph("player", player.getName()));
            if (by == null) sound(player, "error");
            return false;
        }
        if (Bukkit.getWorld(settings.worldName()) == null) {
            msg(feedback, "world-missing", Text.phParsed("world", settings.displayName()));
            if (by == null) sound(player, "error");
            return false;
        }
        // Forced starts skip permission, cooldown and combat checks, and the cost line below also
        // makes them free.
        if (!forced) {
            if (settings.hasPermission() && !player.hasPermission(settings.permission())) {
                msg(player, "gui-locked", Text.phParsed("world", settings.displayName()));
                sound(player, "error");
                return false;
            }
            long cooldown = cooldownLeft(player);
            if (cooldown > 0) {
                msg(player, "cooldown", Text.ph("time", Format.time(cooldown)));
                sound(player, "error");
                return false;
            }
            if (plugin.getConfig().getBoolean("teleport.block-in-combat", true)
                    && plugin.combat().isTagged(player)
                    && !player.hasPermission("core.teleport.bypass-combat")) {
                msg(player, "in-combat", Text.ph("seconds", plugin.combat().remaining(player)));
                sound(player, "error");
                return false;
            }
        }
        // If cost is 100, that amount is withdrawn here and stored on the search as paid, and
        // refund later deposits exactly 100.
        double cost = forced || player.hasPermission("core.rtp.bypass-cost") ? 0 : settings.cost();
        if (cost > 0) {
            // A failed withdrawal returns before any search is created, so nothing needs undoing.
            if (!plugin.economy().withdraw(player.getUniqueId(), cost)) {
                msg(player, "not-enough-money",
                        Text.ph("cost", plugin.economy().format(cost)),
                        Text.ph("balance", plugin.economy().format(plugin.economy().balance(player.getUniqueId()))));
                sound(player, "error");
                return false;
            }
            msg(player, "charged", Text.ph("cost", plugin.economy().format(cost)));
        }
        RtpSearch search = new RtpSearch(player.getUniqueId(), player.getName(), settings,
                forced, by instanceof Player admin ? admin.getUniqueId() : null, cost);
        // The search is registered before it is begun or queued, which blocks a duplicate start
        // even while it waits in the queue.
        searches.put(player.getUniqueId(), search);
        if (running < maxConcurrent()) {
            begin(search);
        } else {
            queue.add(search);
            // The position is the queue size after adding, so with two already waiting the new
            // search is told position 3.
            msg(player, "queued", Text.ph("position", queue.size()));
            sound(player, "queued");
        }
        return true;
    }

    private int maxConcurrent() {
        // At least one search can run even if the configured limit is 0 or negative.
        return Math.max(1, config().getInt("max-concurrent-searches", 3));
    }

    private void begin(RtpSearch search) {
        World world = Bukkit.getWorld(search.settings.worldName());
        Player player = Bukkit.getPlayer(search.player);
        // When the search is abandoned here running was never incremented, so the refund is
        // followed by pump to give the free slot to the next entry.
        if (world == null || player == null) {
            // Target world vanished or its owner left while queued.
            searches.remove(search.player);
            refund(search);
            pump();
            return;
        }
        // The counter and the running flag are set before the finder starts, and finish uses the
        // flag to decrement exactly once.
        running++;
        search.running = true;
        search.startedAt = System.currentTimeMillis();
        msg(player, "searching", Text.phParsed("world", search.settings.displayName()));
        sound(player, "start");
        finder.search(search, world, location -> found(search, location), () -> failed(search));
    }

    private void finish(RtpSearch search) {
        // The entry is removed only if it still holds this same object, so a late callback cannot
        // drop a newer search for the same player.
        if (searches.get(search.player) == search) searches.remove(search.player);
        if (search.running) {
            search.running = false;
            // Only searches that were running give back a slot, and the count is clamped so it
            // never goes below zero.
            running = Math.max(0, running - 1);
        }
        pump();
    }

    /** Start the next live search in the queue once a slot frees up. */
    private void pump() {
        // Cancelled entries are polled and dropped; begin can itself call pump again when its
        // player or world is gone.
        while (running < maxConcurrent() && !queue.isEmpty()) {
            RtpSearch next = queue.poll();
            if (!next.cancelled) begin(next);
        }
    }

    private void found(RtpSearch search, Location found) {
        // A search cancelled by quit, command or reload was already refunded and finished.
        if (search.cancelled) return;
        // The slot is freed before the teleport warmup, so the next queued search can start while
        // this player waits.
        finish(search);
        Player player = Bukkit.getPlayer(search.player);
        if (player == null) {
            // The player left after the spot was found.
            refund(search);
            return;
        }
        player.sendActionBar(Component.empty());

        msg(player, "found", Text.ph("attempts", search.attempts));
        sound(player, "found");
        double[] center = finder.center(search.settings, found.getWorld());
        // Horizontal distance from the finder's centre, so a spot at x 300, z 400 with centre 0, 0
        // gives 500.
        long distance = Math.round(Math.hypot(found.getX() - center[0], found.getZ() - center[1]));
        Location destination = found.clone();
        destination.setYaw(player.getLocation().getYaw());
        // The player's current facing is kept and the pitch levelled.
        destination.setPitch(0f);

        // Forced teleports use admin-warmup, defaulting to 0; others use teleport-warmup,
        // defaulting to 3.
        int warmup = search.forced
                ? config().getInt("admin-warmup", 0)
                : config().getInt("teleport-warmup", 3);
        plugin.teleports().teleport(player, destination, warmup, success -> {
            Player admin = search.requester == null ? null : Bukkit.getPlayer(search.requester);
            if (!success) {
                refund(search);
                if (player.isOnline()) {
                    int penalty = config().getInt("cancelled-teleport-cooldown", 30);
                    // A cancelled teleport still refunds, but a non-forced player without the
                    // bypass gets a penalty cooldown that replaces any stored one; with the
                    // default 30 the stored time is now plus 30000 ms.
                    if (!search.forced && penalty > 0 && !player.hasPermission("core.rtp.bypass-cooldown")) {
                        plugin.users().get(player).setSetting(COOLDOWN_SETTING,
                                String.valueOf(System.currentTimeMillis() + penalty * 1000L));
                        msg(player, "teleport-cancelled-penalty", Text.ph("seconds", penalty));
                    } else {
                        msg(player, "teleport-cancelled");
                    }
                }
                if (admin != null) msg(admin, "admin-failed", Text.ph("player", search.playerName));
                return;
            }
            // If the player went offline after a successful teleport no cooldown is set and
            // nothing is shown.
            if (!player.isOnline()) return;
            // Forced teleports never start a cooldown for the target.
            if (!search.forced) setCooldown(player);

            // These placeholders are shared by the title, the chat message and the admin notice,
            // which reuses indices 0 to 2 for x, y and z.
            TagResolver[] placeholders = {
                    Text.ph("x", destination.getBlockX()), Text.ph("y", destination.getBlockY()),
                    Text.ph("z", destination.getBlockZ()), Text.ph("distance", Format.number(distance)),
                    Text.phParsed("world", search.settings.displayName())};
            Text.title(player, raw("found-title"), raw("found-subtitle"), 5, 60, 15, placeholders);
            msg(player, "teleported", placeholders);
            sound(player, "arrived");
            Location at = player.getLocation();
            // The ring and burst are drawn where the player stands when the teleport callback
            // runs.
            Fx.dustRing(at.clone().add(0, 0.1, 0), Color.fromRGB(0xA855F7), 1.4, 32);
            Fx.burst(at.clone().add(0, 1.0, 0),
                    Fx.particle(config().getString("arrival-particle", "TOTEM_OF_UNDYING"),
                            Particle.TOTEM_OF_UNDYING), 30, 0.3);

            if (admin != null) {
                msg(admin, "admin-done", Text.ph("player", search.playerName),
                        placeholders[0], placeholders[1], placeholders[2]);
            }
        });
    }

    private void failed(RtpSearch search) {
        if (search.cancelled) return; // Quit or reload already refunded.
        // The slot is freed before the refund and messages, so a queued search may already have
        // started by the time the player is told.
        finish(search);
        refund(search);
        Player player = Bukkit.getPlayer(search.player);
        if (player != null) {
            player.sendActionBar(Component.empty());
            msg(player, "not-found", Text.ph("attempts", search.attempts),
                    Text.phParsed("world", search.settings.displayName()));
            sound(player, "fail");
        }
        Player admin = search.requester == null ? null : Bukkit.getPlayer(search.requester);
        if (admin != null) msg(admin, "admin-failed", Text.ph("player", search.playerName));
    }

    private void cancel(RtpSearch search, String messageKey) {
        search.cancelled = true;
        // Removing from the queue does nothing for a running search; that search's finder callback
        // later sees the cancelled flag and returns.
        queue.remove(search);
        // finish frees a slot only if the search was running, and it removes the map entry in
        // every case.
        finish(search);
        refund(search);
        Player player = Bukkit.getPlayer(search.player);
        if (player != null) {
            player.sendActionBar(Component.empty());
            msg(player, messageKey);
            sound(player, "fail");
        }
    }

    private void refund(RtpSearch search) {
        // Free searches and forced starts have paid 0 and get neither a deposit nor a message.
        if (search.paid <= 0) return;
        plugin.economy().deposit(search.player, search.paid);
        Player player = Bukkit.getPlayer(search.player);
        if (player != null) {
            msg(player, "refunded", Text.ph("cost", plugin.economy().format(search.paid)));
        }
    }

    /** The whole visual effect: queued players get a status line, active ones a spiral. */
    private void animate() {
        // Returning before the counter advances means the animation only steps while at least one
        // search exists.
        if (searches.isEmpty()) return;
        frame++;
        List<String> dots = config().getStringList("searching.dots");
        // The fallback list keeps the modulo below from dividing by zero.
        if (dots.isEmpty()) dots = List.of("", ".", "..", "...");
        // With four dot entries, frame 6 picks index 2.
        String dot = dots.get(frame % dots.size());
        Particle particle = Fx.particle(config().getString("searching.particle", "ENCHANT"),
                Particle.ENCHANT);
        int soundEvery = Math.max(1, config().getInt("searching.sound-every", 5));
        // Snapshot the queue once per frame for the position lookups.
        List<RtpSearch> queued = new ArrayList<>(queue);
        for (RtpSearch search : searches.values()) {
            Player player = Bukkit.getPlayer(search.player);
            if (player == null) continue;
            if (!search.running) {
                Text.actionBar(player, raw("actionbar-queued").replace("<dots>", dot),
                        Text.ph("position", queued.indexOf(search) + 1));
                continue;
            }
            Text.actionBar(player, raw("actionbar-searching").replace("<dots>", dot),
                    Text.ph("attempt", search.attempts), Text.ph("max", search.settings.maxAttempts()),
                    Text.phParsed("world", search.settings.displayName()));
            if (config().getBoolean("searching.particles", true)) {
                // A slowly turning three-armed spiral around the player.
                Location base = player.getLocation();
                for (int arm = 0; arm < 3; arm++) {
                    // Three arms 120 degrees apart, turning 0.45 radians per frame, are drawn 0.9
                    // blocks out and one block above the player's feet.
                    double angle = frame * 0.45 + arm * (Math.PI * 2 / 3);
                    player.getWorld().spawnParticle(particle,
                            base.getX() + Math.cos(angle) * 0.9, base.getY() + 1.0,
                            base.getZ() + Math.sin(angle) * 0.9, 1, 0, 0, 0, 0.0);
                }
            }
            // Plays once every soundEvery frames; with the default 5 and a 4-tick interval that is
            // every 20 ticks.
            if (frame % soundEvery == 0) {
                ConfigurationSection sound = config().getConfigurationSection("sounds.searching");
                if (sound != null) {
                    // Pitch climbs with the attempt count.
                    float pitch = (float) (sound.getDouble("pitch", 1.0) + Math.min(0.8, search.attempts * 0.03));
                    Fx.sound(player, sound.getString("sound"),
                            (float) sound.getDouble("volume", 0.3), pitch);
                }
            }
        }
    }

    // -------------------------------------------------- cooldown

    long cooldownLeft(Player player) {
        // Bypass holders always read as having no cooldown, whatever is stored.
        if (player.hasPermission("core.rtp.bypass-cooldown")) return 0;
        String until = plugin.users().get(player).setting(COOLDOWN_SETTING);
        // No stored value means no cooldown.
        if (until == null) return 0;
        try {
            // Round up to whole seconds.
            long left = (Long.parseLong(until) - System.currentTimeMillis() + 999L) / 1000L;
            return Math.max(0, left);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void setCooldown(Player player) {
        int seconds = cooldownSeconds(player);
        User user = plugin.users().get(player);
        // A length of zero or the bypass permission clears the stored value instead of writing
        // one.
        if (seconds > 0 && !player.hasPermission("core.rtp.bypass-cooldown")) {
            user.setSetting(COOLDOWN_SETTING,
                    String.valueOf(System.currentTimeMillis() + seconds * 1000L));
        } else {
            user.setSetting(COOLDOWN_SETTING, null);
        }
    }

    /** Shortest core.rtp.cooldown.<seconds> granted to the player. */
    private int cooldownSeconds(Player player) {
        // The MAX_VALUE sentinel means no matching node was found, and the config default-cooldown
        // of 300 is used instead.
        int best = Integer.MAX_VALUE;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Only permissions granted as true count; negated nodes are ignored.
            if (!info.getValue()) continue;
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (!node.startsWith(COOLDOWN_PREFIX)) continue;
            try {
                // Non-numeric suffixes are skipped. Granting core.rtp.cooldown.60 and
                // core.rtp.cooldown.120 yields 60, and a negative suffix is clamped to 0.
                best = Math.min(best, Integer.parseInt(node.substring(COOLDOWN_PREFIX.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return best == Integer.MAX_VALUE ? config().getInt("default-cooldown", 300) : Math.max(0, best);
    }

    // -------------------------------------------------- worlds

    private RtpWorld world(String input) {
        if (input == null) return null;
        // The config key is tried first, then a case-insensitive match on the Bukkit world name.
        RtpWorld byKey = worlds.get(input.toLowerCase(Locale.ROOT));
        if (byKey != null) return byKey;
        for (RtpWorld world : worlds.values()) {
            if (world.worldName().equalsIgnoreCase(input)) return world;
        }
        return null;
    }

    private List<String> worldKeys(Player player) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, RtpWorld> entry : worlds.entrySet()) {
            RtpWorld world = entry.getValue();
            // Worlds with no permission set are listed for everyone.
            if (!world.hasPermission() || player.hasPermission(world.permission())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /**
     * Values view of the live map, so it reflects reloads done by loadWorlds.
     */
    Collection<RtpWorld> worlds() { return worlds.values(); }

    void sound(Player player, String key) {
        ConfigurationSection sound = config().getConfigurationSection("sounds." + key);
        // A missing sound section simply plays nothing.
        if (sound == null) return;
        Fx.sound(player, sound.getString("sound"),
                (float) sound.getDouble("volume", 1.0), (float) sound.getDouble("pitch", 1.0));
    }

    /** Tracked so our own open menus can be closed when the module is disabled. */
    void trackGui(Player player) {
        Inventory top = Compat.topInventory(player);
        // Only inventories held by a Gui are remembered, so other open inventories are never
        // closed on disable.
        if (top.getHolder() instanceof Gui) openGuis.put(player.getUniqueId(), top);
    }

    // -------------------------------------------------- events

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // The tracking entry is dropped on quit whether or not a search exists.
        openGuis.remove(uuid);
        RtpSearch search = searches.get(uuid);
        // Quitting mid-search always cancels (and refunds).
        if (search != null) cancel(search, "cancelled");
    }
}
