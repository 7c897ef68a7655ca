/*
 * Runs the trade lifecycle: requests are checked and stored, accepting one opens a TradeSession,
 * and sessions end by cancellation or from inside the session. The requests map keeps each
 * recipient's requesters in insertion order with an expiry time. start clears both players'
 * pending requests and stores one session under both UUIDs, and sessionEnded removes both keys
 * again. A timer started in onEnable runs heartbeat about once a second to expire requests and
 * tick sessions, and the quit and death listeners cancel sessions.
 */
package com.norsaria.modules.trade;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.modules.duels.DuelsModule;
import com.norsaria.modules.economy.Market;
import com.norsaria.modules.tools.ToolsModule;
import com.norsaria.text.Text;
import com.norsaria.util.Cooldowns;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Player-to-player trading: one player sends a request, the other accepts it, and both
 * build their offer in a shared {@link TradeSession} — items, plus money and shards.
 * <p>
 * Players can opt out of requests with the {@code trade-requests} user flag, and trading
 * can be blocked in combat, in a duel, in configured gamemodes or worlds, and beyond a
 * configured distance. Configured items, and expired tools, cannot be traded.
 */
public final class TradeModule extends com.norsaria.module.Module implements Listener {

    /**
     * Both the sender, through the command, and the target, checked in request, need this
     * permission.
     */
    static final String PERM = "core.trade";
    /**
     * Needed for /trade logs; it also lets a sender reach players who have turned requests off.
     */
    static final String PERM_ADMIN = "core.trade.admin";

    /** User flag controlling inbound trade requests. */
    private static final String FLAG_REQUESTS = "trade-requests";

    /** recipient -> (requester -> request expiry millis). */
    private final Map<UUID, LinkedHashMap<UUID, Long>> requests = new HashMap<>();
    /** Every active session, keyed by both participants (the same object twice). */
    private final Map<UUID, TradeSession> sessions = new HashMap<>();
    /**
     * Keyed by the sender's UUID; it is checked only for new requests and cleared when the player
     * quits.
     */
    private final Cooldowns requestCooldown = new Cooldowns();
    /**
     * Filled from settings.blocked-items in onEnable.
     */
    private final Set<Material> blockedItems = EnumSet.noneOf(Material.class);
    /**
     * Null until onEnable creates it and the table.
     */
    private TradeLog log;
    /** True when the Tools module class is available, so shards and expired tools can be handled. */
    private boolean toolsPresent;

    public TradeModule(NorsaRia plugin) {
        super(plugin, "trade");
    }

    @Override
    public String displayName() {
        return "Trade";
    }

    @Override
    public String description() {
        return "Safe player-to-player trading with items, money and shards";
    }

    @Override
    public Material icon() {
        return Material.EMERALD;
    }

    @Override
    protected void onEnable() {
        Market.permission(PERM, true);
        Market.permission(PERM_ADMIN, false);
        Market.permission("core.trade.bypass.distance", false);

        // The class probe sets toolsPresent, which guards every use of ToolsModule in isBlocked
        // and shardsEnabled. Because && short-circuits, those calls are never reached when the
        // class cannot be loaded.
        try {
            Class.forName("com.norsaria.modules.tools.ToolsModule");
            toolsPresent = true;
        } catch (ClassNotFoundException ignored) {
            toolsPresent = false;
        }

        // Clearing first means entries removed from the config do not carry over when the module
        // is enabled again.
        blockedItems.clear();
        for (String id : settings().getStringList("blocked-items")) {
            Material material = Material.matchMaterial(id);
            if (material != null) {
                blockedItems.add(material);
            } else if (!Compat.newerContent(id)) {
                plugin.getLogger().warning("[trade] Unknown material in settings.blocked-items: " + id);
            }
        }

        log = new TradeLog(this);
        log.createTable();

        listen(this);
        TradeCommand handler = new TradeCommand(this);
        command("trade").aliases("tr").permission(PERM)
                .description("Trade items and money with another player")
                .executor(handler::execute).completer(handler::complete).register();

        // 20 ticks of delay and period is about one second at the normal tick rate.
        timer(this::heartbeat, 20L, 20L);
    }

    @Override
    protected void onDisable() {
        // The loop works on a copy because ending sessions can change the map while it runs.
        for (TradeSession session : new ArrayList<>(sessions.values())) {
            session.cancel("cancelled-reload", null);
        }
        sessions.clear();
        requests.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------

    /**
     * Sends a trade request. If the target has already requested us, this accepts theirs
     * instead — so two independent /trade commands naturally become a two-way request.
     */
    void request(Player sender, Player target) {
        if (sender.equals(target)) {
            fail(sender, "self");
            return;
        }
        // The checks run in this order: self, target permission, shared rules, counter-request,
        // the target's opt-out flag, cooldown and duplicate.
        if (!target.hasPermission(PERM)) {
            fail(sender, "target-no-permission", Text.ph("player", target.getName()));
            return;
        }
        if (!checkBoth(sender, target)) {
            return;
        }

        LinkedHashMap<UUID, Long> mine = requests.get(sender.getUniqueId());
        // If the target has already asked this sender, the command accepts instead. For example, A
        // runs /trade B, then B runs /trade A: requests[B] holds A, so accept(B, A) runs, which
        // calls start(A, B). An expired entry makes that accept fail with no-request.
        if (mine != null && mine.containsKey(target.getUniqueId())) {
            accept(sender, target);
            return;
        }
        if (!plugin.users().get(target).flag(FLAG_REQUESTS, true) && !sender.hasPermission(PERM_ADMIN)) {
            fail(sender, "target-disabled", Text.ph("player", target.getName()));
            return;
        }
        // The cooldown is checked only after the counter-request path, so answering by
        // counter-request is never stopped by it.
        long left = requestCooldown.remaining(sender.getUniqueId());
        if (left > 0) {
            fail(sender, "cooldown", Text.ph("seconds", left));
            return;
        }

        LinkedHashMap<UUID, Long> incoming = requests.computeIfAbsent(target.getUniqueId(), id -> new LinkedHashMap<>());
        if (incoming.containsKey(sender.getUniqueId())) {
            fail(sender, "already-requested", Text.ph("player", target.getName()));
            return;
        }
        // The timeout is at least 5 seconds; with 60 the request expires at now plus 60,000 ms.
        long timeout = Math.max(5L, settings().getLong("request-timeout-seconds", 60L));
        incoming.put(sender.getUniqueId(), System.currentTimeMillis() + timeout * 1000L);
        requestCooldown.set(sender.getUniqueId(), settings().getLong("request-cooldown-seconds", 5L));

        msg(sender, "request-sent", Text.ph("player", target.getName()), Text.ph("seconds", timeout));
        fx(sender, "request-sent");
        // The received text has %player% replaced literally and also gets the player placeholder,
        // so either form works in the message.
        Text.send(target, raw("request-received").replace("%player%", sender.getName()),
                Text.ph("player", sender.getName()), Text.ph("seconds", timeout));
        fx(target, "request-received");
    }

    /** Accepts a pending request from {@code from} and opens the trade. */
    void accept(Player target, Player from) {
        LinkedHashMap<UUID, Long> incoming = requests.get(target.getUniqueId());
        Long expires = incoming == null ? null : incoming.get(from.getUniqueId());
        // An entry past its expiry counts as missing even before heartbeat removes it, which can
        // take up to a second.
        if (expires == null || expires < System.currentTimeMillis()) {
            fail(target, "no-request", Text.ph("player", from.getName()));
            return;
        }
        if (!checkBoth(target, from)) {
            return;
        }
        // The request is removed only after checkBoth passes, so an accept that is blocked leaves
        // it pending until it expires.
        incoming.remove(from.getUniqueId());
        if (incoming.isEmpty()) {
            requests.remove(target.getUniqueId());
        }
        // The requester becomes the first player of the session.
        start(from, target);
    }

    /** Denies a pending request. */
    void deny(Player target, Player from) {
        LinkedHashMap<UUID, Long> incoming = requests.get(target.getUniqueId());
        // Deny does not check expiry, so a request that has expired but has not been swept yet can
        // still be denied.
        if (incoming == null || incoming.remove(from.getUniqueId()) == null) {
            fail(target, "no-request", Text.ph("player", from.getName()));
            return;
        }
        if (incoming.isEmpty()) {
            requests.remove(target.getUniqueId());
        }
        msg(target, "denied", Text.ph("player", from.getName()));
        fx(target, "click");
        msg(from, "denied-other", Text.ph("player", target.getName()));
        fx(from, "cancelled");
    }

    /** Cancels the requests a player has sent out. Returns how many were cancelled. */
    int cancelOutgoing(Player sender) {
        int removed = 0;
        // Every recipient's map is scanned and the sender is removed from each one. Each online
        // recipient is told, and any map left empty is dropped.
        Iterator<Map.Entry<UUID, LinkedHashMap<UUID, Long>>> it = requests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, LinkedHashMap<UUID, Long>> entry = it.next();
            if (entry.getValue().remove(sender.getUniqueId()) != null) {
                removed++;
                Player target = Bukkit.getPlayer(entry.getKey());
                if (target != null) {
                    msg(target, "request-withdrawn", Text.ph("player", sender.getName()));
                }
            }
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
        return removed;
    }

    /** The most recent valid requester for a player, for {@code /trade accept}. */
    Player latestRequester(Player target) {
        LinkedHashMap<UUID, Long> incoming = requests.get(target.getUniqueId());
        if (incoming == null) {
            return null;
        }
        Player latest = null;
        long now = System.currentTimeMillis();
        // Entries are read in insertion order and each match overwrites the last, so the newest
        // online, unexpired requester wins. If B asked before C and both qualify, C is returned.
        // Duplicates are rejected, so asking again never moves a requester.
        for (Map.Entry<UUID, Long> entry : incoming.entrySet()) {
            Player online = Bukkit.getPlayer(entry.getKey());
            if (online != null && entry.getValue() >= now) {
                latest = online;
            }
        }
        return latest;
    }

    /** Names of online players with a pending request to {@code target} (tab completion). */
    List<String> requesterNames(Player target) {
        LinkedHashMap<UUID, Long> incoming = requests.get(target.getUniqueId());
        List<String> names = new ArrayList<>();
        if (incoming == null) {
            return names;
        }
        // Expired entries that heartbeat has not removed yet are still listed here.
        for (UUID uuid : incoming.keySet()) {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                names.add(online.getName());
            }
        }
        return names;
    }

    // ---------------------------------------------------------------------------------------
    // Sessions
    // ---------------------------------------------------------------------------------------

    private void start(Player first, Player second) {
        // This removes every request sent by either player and every request waiting for either,
        // so nothing stays pending once the session opens.
        cancelOutgoing(first);
        cancelOutgoing(second);
        requests.remove(first.getUniqueId());
        requests.remove(second.getUniqueId());
        TradeSession session = new TradeSession(this, first, second);
        // The same object is stored under both UUIDs so session(player) finds it from either side.
        sessions.put(first.getUniqueId(), session);
        sessions.put(second.getUniqueId(), session);
        msg(first, "started", Text.ph("player", second.getName()));
        msg(second, "started", Text.ph("player", first.getName()));
        session.open();
    }

    /** Called by {@link TradeSession} when it ends, for any reason. */
    void sessionEnded(TradeSession session) {
        // The identity comparison removes both keys that point to this session.
        sessions.values().removeIf(s -> s == session);
    }

    TradeSession session(Player player) {
        TradeSession session = sessions.get(player.getUniqueId());
        // A session that has ended but is still in the map counts as none.
        return session == null || session.ended() ? null : session;
    }

    /** Both players must pass every rule, or the trade/request is refused with a message. */
    private boolean checkBoth(Player self, Player other) {
        // Every refusal message goes to self. The blocked message always includes the combat time
        // left, whatever the reason was.
        if (session(self) != null) {
            fail(self, "already-trading");
            return false;
        }
        if (session(other) != null) {
            fail(self, "target-busy", Text.ph("player", other.getName()));
            return false;
        }
        String reason = blockReason(self);
        if (reason != null) {
            fail(self, "blocked-" + reason, Text.ph("seconds", plugin.combat().remaining(self)));
            return false;
        }
        reason = blockReason(other);
        if (reason != null) {
            fail(self, "target-blocked-" + reason, Text.ph("player", other.getName()));
            return false;
        }
        // Only the caller's permission is checked to skip the distance rule.
        if (!self.hasPermission("core.trade.bypass.distance")) {
            String distance = distanceProblem(self, other);
            if (distance != null) {
                fail(self, distance, Text.ph("player", other.getName()),
                        Text.ph("distance", settings().getInt("max-distance", 20)));
                return false;
            }
        }
        return true;
    }

    /** The first reason a player cannot trade, or {@code null} if they can. */
    String blockReason(Player player) {
        ConfigurationSection settings = settings();
        // Reasons are checked in a fixed order: combat, duel, gamemode, world; the first match is
        // returned.
        if (settings.getBoolean("block-in-combat", true) && plugin.combat().isTagged(player)) {
            return "combat";
        }
        if (settings.getBoolean("block-in-duel", true) && inDuel(player)) {
            return "duel";
        }
        for (String mode : settings.getStringList("blocked-gamemodes")) {
            // Gamemode names are compared case-insensitively with enum names such as SURVIVAL.
            if (player.getGameMode().name().equalsIgnoreCase(mode)) {
                return "gamemode";
            }
        }
        for (String world : settings.getStringList("disabled-worlds")) {
            if (player.getWorld().getName().equalsIgnoreCase(world)) {
                return "world";
            }
        }
        return null;
    }

    private boolean inDuel(Player player) {
        // If the duels module is inactive, it is not looked up at all.
        if (!plugin.modules().isActive("duels")) {
            return false;
        }
        DuelsModule duels = plugin.modules().get(DuelsModule.class);
        return duels != null && duels.inDuel(player);
    }

    /** A message key explaining why two players are too far apart, or {@code null} if fine. */
    String distanceProblem(Player a, Player b) {
        if (a.getWorld() != b.getWorld()) {
            // Players in different worlds are refused unless allow-cross-world is set; in that
            // case distance is not checked.
            return settings().getBoolean("allow-cross-world", false) ? null : "other-world";
        }
        double max = settings().getDouble("max-distance", 20D);
        // A negative max-distance turns off the distance limit.
        if (max < 0) {
            return null;
        }
        // Comparing squared distances avoids a square root. With max 20 the limit is 400; players
        // 15 and 14 blocks apart on two axes give 225 + 196 = 421, which is too-far.
        return a.getLocation().distanceSquared(b.getLocation()) > max * max ? "too-far" : null;
    }

    /** True if an item may not be traded at all. */
    boolean isBlocked(ItemStack item) {
        if (blockedItems.contains(item.getType())) {
            return true;
        }
        // Expired tools are blocked only when the Tools class is present and block-expired-tools
        // is on.
        return toolsPresent && settings().getBoolean("block-expired-tools", true) && ToolsModule.isExpiredTool(item);
    }

    /** True when shards can be offered: the Tools module is on and shards are enabled in config. */
    boolean shardsEnabled() {
        // shards.enabled is read from the module config root, not from the settings section, and
        // the tools module must also be active.
        return toolsPresent && config().getBoolean("shards.enabled", true)
                && plugin.modules().isActive("tools");
    }

    /** True when money can be offered, per config. */
    boolean moneyEnabled() {
        return config().getBoolean("money.enabled", true);
    }

    // ---------------------------------------------------------------------------------------
    // Periodic work
    // ---------------------------------------------------------------------------------------

    private void heartbeat() {
        // Expired requests are removed whoever is online, but the expiry notices go out only when
        // both players are online.
        long now = System.currentTimeMillis();

        Iterator<Map.Entry<UUID, LinkedHashMap<UUID, Long>>> it = requests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, LinkedHashMap<UUID, Long>> entry = it.next();
            Player target = Bukkit.getPlayer(entry.getKey());
            Iterator<Map.Entry<UUID, Long>> inner = entry.getValue().entrySet().iterator();
            while (inner.hasNext()) {
                Map.Entry<UUID, Long> request = inner.next();
                if (request.getValue() < now) {
                    inner.remove();
                    Player from = Bukkit.getPlayer(request.getKey());
                    if (from != null && target != null) {
                        msg(from, "request-expired", Text.ph("player", target.getName()));
                    }
                    if (target != null && from != null) {
                        msg(target, "request-expired-target", Text.ph("player", from.getName()));
                    }
                }
            }
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }

        // The LinkedHashSet removes the duplicate second key, so each session's heartbeat runs
        // once per tick. The copy lets sessions end during the loop.
        for (TradeSession session : new ArrayList<>(new LinkedHashSet<>(sessions.values()))) {
            session.heartbeat();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Cleanup listeners
    // ---------------------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        TradeSession session = session(player);
        if (session != null) {
            session.cancel("cancelled-left", player);
        }
        cancelOutgoing(player);
        requests.remove(player.getUniqueId());
        requestCooldown.clear(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeath(PlayerDeathEvent event) {
        // Dying cancels an active session but leaves the player's pending requests alone.
        TradeSession session = session(event.getEntity());
        if (session != null) {
            session.cancel("cancelled-death", event.getEntity());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Misc
    // ---------------------------------------------------------------------------------------

    ConfigurationSection settings() {
        // The settings section is created if it is missing, so callers never get null and every
        // getter falls back to its default.
        ConfigurationSection section = config().getConfigurationSection("settings");
        return section != null ? section : config().createSection("settings");
    }

    void toggleRequests(Player player) {
        // The flag defaults to true, so the first toggle turns requests off.
        boolean now = !plugin.users().get(player).flag(FLAG_REQUESTS, true);
        plugin.users().get(player).setFlag(FLAG_REQUESTS, now);
        msg(player, now ? "toggled-on" : "toggled-off");
        fx(player, "click");
    }

    /** Sends a message and, for players, plays the error effect. */
    void fail(CommandSender sender, String key, TagResolver... placeholders) {
        // Console senders get only the message; players also get the error effect.
        msg(sender, key, placeholders);
        if (sender instanceof Player player) {
            fx(player, "error");
        }
    }

    void fx(Player player, String key) {
        // Effects are looked up by key and played through Market.fx.
        Market.fx(this, player, key);
    }

    TradeLog log() {
        return log;
    }
}
