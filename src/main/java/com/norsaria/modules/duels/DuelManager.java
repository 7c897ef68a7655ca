/*
 * Runs duels in memory, from challenge to restore. Challenges are stored per target in requests;
 * an accepted pair goes through start, which either begins a match in a free arena or appends the
 * pair to the queue. A match moves from STARTING (deploy and teleport) through COUNTDOWN and
 * FIGHTING to ROUND_END or ENDING; its repeating and delayed tasks are stored on the match so
 * cancelTasks can stop them. Listener hooks such as moved, hit, realDeath and bedDestroyed feed
 * deaths and goals into roundOver and decide. end records results and schedules finishPlayer per
 * duelist; checkFinished resets the arena and reruns processQueue once no player maps to the match
 * any more.
 */
package com.norsaria.modules.duels;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Runtime for duels: challenges, the matchmaking queue, round flow (countdown,
 * rounds, respawns, victory), fireballs, arena resets, disconnect recovery
 * and spectating.
 */
final class DuelManager {

    /** A challenge waiting for the target player's response. */
    record Request(UUID from, String fromName, UUID to, String kit,
                   int rounds, long expires) {
    }

    /** "Own inventory" pseudo-kit name in menus and commands. */
    static final String OWN = "own";

    /** Player flag for the toggleable duel-request preference. */
    static final String REQUESTS_DISABLED_FLAG = "duels.requests-disabled";

    /** Why a match ended. */
    enum Reason {DEATH, QUIT, FORFEIT, TIMEOUT, CANCELLED}

    /**
     * A pair waiting for an arena. The kit is stored by id and looked up again in processQueue, so
     * a kit that disappears in the meantime cancels the entry instead of starting a match.
     */
    private record Queued(UUID first, UUID second, String kit, int rounds) {
    }

    private final DuelsModule module;
    private final NorsaRia plugin;

    /**
     * Pending challenges keyed by target, then by challenger. The inner LinkedHashMap keeps
     * insertion order, and findRequest relies on it to pick the newest request. A second challenge
     * from the same player replaces the first but keeps its original position.
     */
    private final Map<UUID, LinkedHashMap<UUID, Request>> requests = new HashMap<>();
    /**
     * Pairs waiting for a free arena, in arrival order. A pair's reported position is the list
     * size right after its append.
     */
    private final List<Queued> queue = new ArrayList<>();
    /**
     * Both duelists of a match map to the same Match object. Entries are removed per player in
     * finishPlayer, respawned and quit, and checkFinished frees the arena only once no value
     * points to that match.
     */
    private final Map<UUID, Match> matches = new HashMap<>();
    /**
     * Matches that currently occupy an arena. Insertion order fixes the scan order of matchAt and
     * owner. A match stays here through ENDING until checkFinished removes it.
     */
    private final Set<Match> running = new java.util.LinkedHashSet<>();
    /**
     * Spectator id to the watched match. Mirrors the match's own spectators set; spectate and
     * leaveSpectate update both together.
     */
    private final Map<UUID, Match> spectating = new HashMap<>();
    /** Players to restore from their snapshot on the next respawn. */
    private final java.util.Set<UUID> restoreOnRespawn = new java.util.HashSet<>();
    /** Players whose quit is currently being processed. */
    private final java.util.Set<UUID> quitting = new java.util.HashSet<>();

    /**
     * Per-challenger delay between requests. It is set only after a request has actually been
     * stored.
     */
    private final Cooldowns requestCooldown = new Cooldowns();
    /**
     * Last fireball launch time, in milliseconds, per player. launchFireball compares it with
     * fireball.cooldown-ms.
     */
    private final Map<UUID, Long> fireballCooldown = new HashMap<>();

    DuelManager(DuelsModule module) {
        this.module = module;
        this.plugin = module.plugin();
    }

    /**
     * Every setting is read through this at the point of use rather than cached in fields.
     */
    private ConfigurationSection cfg() {
        return module.config();
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    Match match(Player player) {
        return matches.get(player.getUniqueId());
    }

    Match spectatingMatch(Player player) {
        return spectating.get(player.getUniqueId());
    }

    Set<Match> running() {
        return running;
    }

    /** The running match whose region contains the block; null outside duel arenas. */
    Match matchAt(Block block) {
        // The empty check skips the loop when no match runs. When regions overlap, the first match
        // in running order that contains the block wins.
        if (running.isEmpty()) return null;
        for (Match match : running) if (match.region.contains(block)) return match;
        return null;
    }

    /** The running match whose region contains the location; null outside duel arenas. */
    Match matchAt(Location location) {
        if (running.isEmpty() || location == null) return null;
        for (Match match : running) if (match.region.contains(location)) return match;
        return null;
    }

    /** The running match that tracks this entity, or null. */
    Match owner(Entity entity) {
        if (running.isEmpty() || entity == null) return null;
        // Entities count only if they were registered through track, and they are compared by
        // UUID.
        for (Match match : running) if (match.entities.contains(entity.getUniqueId())) return match;
        return null;
    }

    /**
     * Containment test for combatants: the arena region, plus a small
     * horizontal margin around each spawn.
     */
    boolean insideArena(Match match, Location to) {
        // Besides the region, a point within 1.5 blocks of either spawn on X and on Z counts as
        // inside, whatever its height. With a spawn at x=10.5, a player at x=11.9 is inside
        // (difference 1.4), while one at x=12.1 is not.
        if (match.region.contains(to)) return true;
        for (int side = 1; side <= 2; side++) {
            Location spawn = spawnFor(match, side);
            if (spawn != null && to != null && spawn.getWorld() == to.getWorld()
                    && Math.abs(spawn.getX() - to.getX()) <= 1.5
                    && Math.abs(spawn.getZ() - to.getZ()) <= 1.5) return true;
        }
        return false;
    }

    /**
     * Looser area test for spectators: the region expanded by the configured
     * distance, or within that distance of the spectate point.
     */
    boolean spectatorArea(Match match, Location at) {
        if (at == null || at.getWorld() == null) return false;
        // Negative distances are clamped to 0, which leaves only the bare region and the exact
        // spectate point. With the default 24, a spectator 20 blocks from the spectate point
        // passes, because 400 <= 576.
        int margin = Math.max(0, cfg().getInt("spectating.max-distance", 24));
        if (match.region.expand(margin).contains(at)) return true;
        Location point = match.arena.spectatePoint();
        return point != null && point.getWorld() == at.getWorld()
                && point.distanceSquared(at) <= (double) margin * margin;
    }

    boolean queued(UUID id) {
        // A player counts as queued if they are on either side of any pair.
        return queue.stream().anyMatch(q -> q.first().equals(id) || q.second().equals(id));
    }

    /** True if the player can neither start nor accept a duel. */
    boolean busy(Player player) {
        UUID id = player.getUniqueId();
        // Spectators and queued players count as busy too, so a spectator must leave before
        // challenging or accepting.
        return matches.containsKey(id) || spectating.containsKey(id) || queued(id);
    }

    /** Names of online players in a duel that is not ending. */
    List<String> fighterNames() {
        // distinct() collapses the two map entries that point at each match, so every match adds
        // its online players once.
        return matches.values().stream().distinct()
                .filter(m -> m.state != Match.State.ENDING)
                .flatMap(m -> m.online().stream())
                .map(Player::getName).toList();
    }

    /** Names of players with a pending request to this player. */
    List<String> requesters(Player target) {
        Map<UUID, Request> map = requests.get(target.getUniqueId());
        // Expired requests are still listed until tick removes them.
        return map == null ? List.of() : map.values().stream().map(Request::fromName).toList();
    }

    boolean ownInventoryAllowed() {
        return cfg().getBoolean("own-inventory.enabled", true);
    }

    boolean keepInventory() {
        return cfg().getBoolean("own-inventory.keep-inventory", true);
    }

    /** Own-inventory duels with keep-inventory off: the loser's items drop as loot. */
    private boolean lootMode(Match match) {
        return match.kit.own() && !keepInventory();
    }

    int maxRounds() {
        // The configured value is clamped to 1..100: 0 becomes 1 and 500 becomes 100.
        return Math.max(1, Math.min(100, cfg().getInt("rounds.max", 100)));
    }

    int defaultRounds() {
        return clampRounds(cfg().getInt("rounds.default", 1));
    }

    int clampRounds(int rounds) {
        // Clamps a requested round count into 1..maxRounds. With the default max of 100, a request
        // for 0 rounds becomes 1 and one for 150 becomes 100.
        return Math.max(1, Math.min(maxRounds(), rounds));
    }

    // ------------------------------------------------------------------
    // Requests & queue
    // ------------------------------------------------------------------

    /** Basic challenge validation (everything except kit/arena specifics). */
    boolean canChallenge(Player from, Player to) {
        // The checks run in a fixed order and stop at the first failure, so the player sees a
        // single message. The self-challenge check comes first, so it gets its own message instead
        // of a busy one.
        if (from.equals(to)) return fail(from, "duel-self");
        if (busy(from)) {
            return fail(from, "already-busy");
        }
        if (busy(to)) {
            return fail(from, "target-busy", Text.ph("player", to.getName()));
        }
        // A combat tag on either player blocks the challenge while block-in-combat is on (default
        // true).
        if (cfg().getBoolean("block-in-combat", true)
                && (plugin.combat().isTagged(from) || plugin.combat().isTagged(to))) {
            return fail(from, "in-combat");
        }
        // The target's preference flag defaults to false, so requests are received unless the
        // target turned them off.
        if (plugin.users().get(to).flag(REQUESTS_DISABLED_FLAG, false)) {
            return fail(from, "target-disabled", Text.ph("player", to.getName()));
        }
        // At least one arena must be both enabled and ready. Whether any arena suits the kit is
        // checked in the three-argument overload.
        if (module.data().arenas().stream().noneMatch(a -> a.enabled() && a.ready())) {
            return fail(from, "no-arenas");
        }
        return true;
    }

    /** As {@link #canChallenge(Player, Player)} plus kit-specific checks. */
    boolean canChallenge(Player from, Player to, DuelKit kit) {
        if (!canChallenge(from, to)) return false;
        // Rejects kits that no arena supports and lists the kit's modes in the message.
        if (!module.data().anyArenaFor(kit)) {
            return fail(from, "no-arena-for-kit", Text.phParsed("kit", kit.displayName()),
                    Text.ph("modes", kit.modeNames()));
        }
        return true;
    }

    /** Reports a failure to the player (with error sound) and returns false. */
    private boolean fail(Player player, String key, TagResolver... placeholders) {
        // Returns false so callers can write return fail(...) in a single statement.
        module.msg(player, key, placeholders);
        module.play(player, "error");
        return false;
    }

    /** Sends a duel request after full validation. */
    void request(Player from, Player to, String kitName, int rounds) {
        // The kit is looked up before the generic checks, so an unknown kit name is reported even
        // if other checks would also fail.
        DuelKit kit = module.data().kit(kitName);
        if (kit == null) {
            fail(from, "kit-not-found", Text.ph("kit", kitName));
            return;
        }
        if (!canChallenge(from, to, kit)) return;
        // The cooldown is checked after full validation and set only after the request is stored,
        // so a rejected attempt never starts it.
        long left = requestCooldown.remaining(from.getUniqueId());
        if (left > 0) {
            fail(from, "request-cooldown", Text.ph("seconds", left));
            return;
        }
        // Loot mode (own inventory with keep-inventory off) forces a single round; otherwise the
        // requested count is clamped. For example, an own-inventory kit with keep-inventory off
        // and 5 requested rounds gives 1.
        int r = kit.own() && !keepInventory() ? 1 : clampRounds(rounds);
        // The expiry is an absolute wall-clock time in milliseconds; with the default 60 seconds
        // it is now plus 60000.
        long expires = System.currentTimeMillis()
                + cfg().getLong("requests.expire-seconds", 60) * 1000L;
        // A new request from the same challenger replaces their previous one to this target.
        requests.computeIfAbsent(to.getUniqueId(), id -> new LinkedHashMap<>())
                .put(from.getUniqueId(), new Request(from.getUniqueId(), from.getName(),
                        to.getUniqueId(), kit.id(), r, expires));
        requestCooldown.set(from.getUniqueId(), cfg().getLong("requests.cooldown-seconds", 5));
        module.msg(from, "request-sent", Text.ph("player", to.getName()),
                Text.phParsed("kit", kit.displayName()), Text.ph("rounds", r));
        module.play(from, "request-sent");
        // sent verbatim; the challenger's name is kept out of the small-caps conversion
        TagResolver[] ph = {Text.ph("player", from.getName()),
                Text.phParsed("kit", kit.displayName()),
                Text.ph("seconds", cfg().getLong("requests.expire-seconds", 60)),
                Text.ph("rounds", r), Text.ph("needed", r / 2 + 1),
                Text.ph("mode", modeName(kit.modes().get(0)))};
        // Each configured line is sent to the target. needed is r / 2 + 1, so 3 rounds need 2 wins
        // and 4 rounds need 3. The mode placeholder names only the kit's first mode.
        for (String line : cfg().getStringList("messages.request-received")) {
            Text.sendPlain(to, line.replace("<player>", com.norsaria.text.SmallCaps.keep(from.getName())), ph);
        }
        module.play(to, "request-received");
        // A ring of dust particles at the target's feet marks the incoming challenge.
        Fx.dustRing(to.getLocation().add(0, .2, 0), Color.fromRGB(0xEC4899), .9, 24);
    }

    /** Accepts a request (the named one, or the latest open one) and starts the match. */
    void accept(Player to, String fromName) {
        Request request = findRequest(to, fromName);
        // findRequest has already reported the failure when it returns null.
        if (request == null) return;
        // The request is removed before any later check, so a failed accept (offline challenger,
        // missing kit, busy player) uses it up and it has to be sent again.
        requests.get(to.getUniqueId()).remove(request.from());
        Player from = Bukkit.getPlayer(request.from());
        if (from == null) {
            fail(to, "request-offline", Text.ph("player", request.fromName()));
            return;
        }
        DuelKit kit = module.data().kit(request.kit());
        if (kit == null) {
            fail(to, "kit-not-found", Text.ph("kit", request.kit()));
            return;
        }
        // The own-inventory switch is checked at acceptance time.
        if (kit.own() && !ownInventoryAllowed()) {
            fail(to, "own-inventory-disabled");
            return;
        }
        // Validation runs again with the roles swapped. Failure messages go to the accepting
        // player, and busy or combat state is rechecked as it stands now.
        if (!canChallenge(to, from, kit)) return;
        module.msg(from, "request-accepted", Text.ph("player", to.getName()));
        module.msg(to, "request-you-accepted", Text.ph("player", from.getName()));
        // The challenger is passed as the first player.
        start(from, to, kit, request.rounds());
    }

    /** Denies a request, notifying both players. */
    void deny(Player to, String fromName) {
        Request request = findRequest(to, fromName);
        if (request == null) return;
        // As in accept, the request is removed before the players are notified. An expired request
        // is skipped by findRequest, so it cannot be denied and produces the no-request message.
        requests.get(to.getUniqueId()).remove(request.from());
        module.msg(to, "request-you-denied", Text.ph("player", request.fromName()));
        module.play(to, "request-denied");
        Player from = Bukkit.getPlayer(request.from());
        if (from != null) {
            module.msg(from, "request-denied", Text.ph("player", to.getName()));
            module.play(from, "request-denied");
        }
    }

    /** The named pending request, or the latest open one (reports when absent). */
    private Request findRequest(Player to, String fromName) {
        // Walks every entry and keeps the last valid one, so without a name the newest unexpired
        // request in insertion order wins. Names are compared ignoring case. Expired entries are
        // skipped even before tick removes them.
        Map<UUID, Request> map = requests.get(to.getUniqueId());
        Request found = null;
        if (map != null) {
            for (Request request : map.values()) {
                if (request.expires() < System.currentTimeMillis()) continue;
                if (fromName != null && !request.fromName().equalsIgnoreCase(fromName)) continue;
                found = request;
            }
        }
        if (found == null) {
            // A null name gives the generic no-requests message; a given name is echoed back in
            // no-request-from.
            if (fromName == null) fail(to, "no-requests");
            else fail(to, "no-request-from", Text.ph("player", fromName));
        }
        return found;
    }

    /** Housekeeping: expire requests, update bossbars and action bars, enforce round time limits. */
    void tick() {
        // Requests expire by wall-clock time. Each expiry notifies the challenger if they are
        // online, with "?" as the name when the target is offline.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, LinkedHashMap<UUID, Request>>> it = requests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, LinkedHashMap<UUID, Request>> entry = it.next();
            entry.getValue().values().removeIf(request -> {
                if (request.expires() >= now) return false;
                Player from = Bukkit.getPlayer(request.from());
                Player to = Bukkit.getPlayer(request.to());
                if (from != null) module.msg(from, "request-expired",
                        Text.ph("player", to == null ? "?" : to.getName()));
                return true;
            });
            // Targets left with no requests are removed so the outer map does not collect empty
            // entries.
            if (entry.getValue().isEmpty()) it.remove();
        }
        // Iterates a copy because roundTimeout can end a match and reach checkFinished, which
        // removes entries from running.
        for (Match match : List.copyOf(running)) {
            // flush is called for every running match, ENDING ones included, before the state
            // checks.
            match.rollback.flush();
            if (match.state == Match.State.ENDING) continue;
            updateBossBar(match);
            if (match.state == Match.State.FIGHTING) {
                actionBar(match);
                long max = maxRoundSeconds();
                // With the default 300 seconds, a round whose clock started 300 seconds ago calls
                // roundTimeout; a max of 0 or less disables the limit. roundClock is false until
                // the round's first fight, so the first countdown is not counted.
                if (max > 0 && match.roundClock && (now - match.roundStart) / 1000 >= max) roundTimeout(match);
            }
        }
    }

    /** Drops every pending request of / aimed at this player. */
    private void dropRequests(UUID id) {
        // Removes requests the player received (the outer key) and sent (an inner key under any
        // target). Inner maps left empty are pruned by tick.
        requests.remove(id);
        requests.values().forEach(map -> map.remove(id));
    }

    /** Localized mode name (config override, else the enum's). */
    String modeName(DuelMode mode) {
        // A mode-names entry overrides the display name; otherwise the enum constant's name is
        // shown.
        return cfg().getString("mode-names." + mode.key(), mode.name());
    }

    private long maxRoundSeconds() {
        // max-round-seconds falls back to max-match-seconds, then to 300. A value of 0 or less
        // means no round limit, and the bossbar then shows elapsed time.
        return cfg().getLong("max-round-seconds", cfg().getLong("max-match-seconds", 300));
    }

    /** Starts a match immediately, or queues the pair until an arena frees. */
    void start(Player first, Player second, DuelKit kit, int rounds) {
        // Both players are told the same queue position, which is the list size after the append;
        // the first pair queued is told 1.
        Arena arena = module.data().freeArena(kit);
        if (arena == null) {
            queue.add(new Queued(first.getUniqueId(), second.getUniqueId(), kit.id(), rounds));
            int position = queue.size();
            for (Player p : List.of(first, second)) {
                module.msg(p, "queued", Text.ph("position", position));
                module.play(p, "queued");
            }
            return;
        }
        begin(first, second, arena, kit, rounds);
    }

    // ------------------------------------------------------------------
    // Match lifecycle
    // ------------------------------------------------------------------

    private void begin(Player first, Player second, Arena arena, DuelKit kit, int rounds) {
        // Falls back to the kit's first mode when the data layer finds none for this arena.
        DuelMode mode = module.data().modeFor(arena, kit);
        if (mode == null) mode = kit.modes().get(0);
        Cuboid region = arena.region();
        // Without a configured region, one is built from the two spawns and widened by the
        // auto-region margin, which is at least 4 (a configured 2 becomes 4; the default is 30).
        if (region == null) {
            Location a = arena.spawn(1);
            Location b = arena.spawn(2);
            region = Cuboid.of(a, b).expand(Math.max(4, cfg().getInt("arenas.auto-region-margin", 30)));
        }
        Match match = new Match(first, second, arena, kit, mode, rounds, region,
                new Rollback(arena.name(), module.db(), plugin));
        // The arena is marked in use and both players are mapped to the match before any message
        // is sent, so busy() reports both from here on.
        arena.inUse(true);
        running.add(match);
        matches.put(first.getUniqueId(), match);
        matches.put(second.getUniqueId(), match);
        dropRequests(first.getUniqueId());
        dropRequests(second.getUniqueId());
        Cages.captureGates(match);

        for (Player p : List.of(first, second)) {
            p.closeInventory();
            // Each player's snapshot is saved before any kit is handed out. finishPlayer,
            // respawned, join and shutdown restore from it, and own-inventory rounds refill from
            // it.
            module.db().saveSnapshot(Snapshot.capture(p));
            module.msg(p, "match-starting", Text.ph("player", match.name(match.opponent(p.getUniqueId()))),
                    Text.ph("arena", arena.name()), Text.phParsed("kit", kit.displayName()),
                    Text.ph("mode", modeName(mode)), Text.ph("rounds", rounds),
                    Text.ph("needed", match.needed()));
        }
        // The bossbar is created before the first round so that deploy in startRound can already
        // update it.
        createBossBar(match);
        startRound(match);
    }

    private void startRound(Match match) {
        // round starts at 0 and is incremented first, so the first call makes round 1. Goals reset
        // every round. From round 2 on, leftover entities are swept and the arena is rolled back
        // before the players are deployed.
        match.cancelTasks();
        match.round++;
        // A cleared clock makes countdown use countdown.seconds and lets fight restart the round
        // timer.
        match.roundClock = false;
        match.goals[0] = 0;
        match.goals[1] = 0;
        if (match.round > 1) {
            clearEntities(match, true);
            match.rollback.restore();
        }
        deploy(match, true);
    }

    private void deploy(Match match, boolean newRound) {
        // Each deploy increments deployToken. Teleport callbacks and countdown ticks that carry an
        // older token do nothing, so a redeploy after a goal or at a new round cancels anything
        // still pending from the previous one.
        match.cancelTasks();
        match.state = Match.State.STARTING;
        match.respawning.clear();
        match.arrived = 0;
        int token = ++match.deployToken;
        for (int side = 1; side <= 2; side++) {
            Player p = match.player(side);
            if (p == null) continue;
            // A dead duelist is forced to respawn before being prepared and teleported.
            if (p.isDead()) p.spigot().respawn();
            // Items are handed out at a new round, or at any redeploy when the kit does not keep
            // inventory. A Bridge goal redeploy with keepInventory leaves inventories untouched.
            prepare(p, match, side, newRound || !match.kit.rules().keepInventory);
            teleportToSpawn(match, p, side, token);
        }
        updateBossBar(match);
    }

    /** Async-safe teleport with failure handling and a deploy-token guard. */
    private void teleportToSpawn(Match match, Player player, int side, int token) {
        // teleportAsync completes asynchronously, so the result is handled in a task scheduled on
        // the main thread. A callback is dropped if its token is stale, the state is no longer
        // STARTING or the module is disabled. A failed teleport cancels the whole match.
        player.teleportAsync(spawnFor(match, side), PlayerTeleportEvent.TeleportCause.PLUGIN)
                .thenAccept(ok -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (match.deployToken != token || match.state != Match.State.STARTING
                            || !module.isEnabled()) return;
                    if (!ok) {
                        module.msg(player, "teleport-failed");
                        end(match, null, Reason.CANCELLED);
                        return;
                    }
                    player.setFallDistance(0);
                    Fx.burst(player.getLocation().add(0, 1, 0), Particle.END_ROD, 25, 0.1);
                    // arrived counts successful arrivals in this deploy; the countdown starts when
                    // the second duelist lands.
                    if (++match.arrived == 2) countdown(match, token);
                }));
    }

    /** Spawn location, optionally centered on the block. */
    Location spawnFor(Match match, int side) {
        // Returns the spectate point when the side has no spawn. Centering floors to the block and
        // adds 0.5: x=12.3 and z=-4.8 become 12.5 and -4.5, because -4.8 floors to -5.
        Location spawn = match.arena.spawn(side);
        if (spawn == null) return match.arena.spectatePoint();
        if (cfg().getBoolean("arenas.center-spawns", true)) {
            spawn.setX(spawn.getBlockX() + 0.5);
            spawn.setZ(spawn.getBlockZ() + 0.5);
        }
        return spawn;
    }

    /** Cleans and arms one duelist; items are handed out only when giveItems is set. */
    private void prepare(Player player, Match match, int side, boolean giveItems) {
        // The vehicle, open inventory and cursor item are cleared first so nothing carried over
        // survives the inventory swap.
        player.leaveVehicle();
        player.closeInventory();
        player.setItemOnCursor(null);
        if (giveItems) {
            if (match.kit.own()) {
                // after the first deploy, refill from the saved snapshot
                if (match.round > 1 || match.state == Match.State.FIGHTING) {
                    Snapshot snapshot = module.db().snapshot(player.getUniqueId());
                    if (snapshot != null) player.getInventory().setContents(snapshot.items());
                }
            } else {
                // Kit duels clear the inventory and load the kit's contents for this side.
                player.getInventory().clear();
                player.getInventory().setContents(match.kit.copy(side));
            }
        }
        heal(player);
        // All active effects are removed before the kit's effects are applied, so effects carried
        // in from outside the match do not stack.
        player.getActivePotionEffects().forEach(active -> player.removePotionEffect(active.getType()));
        for (PotionEffect effect : match.kit.effects()) player.addPotionEffect(effect);
        player.setGameMode(GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setVelocity(new Vector());
        player.setArrowsInBody(0);
        player.setFreezeTicks(0);
        plugin.combat().untag(player);
        player.updateInventory();
    }

    private static void heal(Player player) {
        AttributeInstance max = Compat.maxHealth(player);
        // Health is set only on a living player and falls back to 20 when there is no max-health
        // attribute. Food, saturation, fire and fall distance are reset either way.
        if (!player.isDead()) player.setHealth(max == null ? 20 : max.getValue());
        player.setFoodLevel(20);
        player.setSaturation(10f);
        player.setFireTicks(0);
        player.setFallDistance(0);
    }

    /**
     * Cages are built on both spawns before the timer starts. A redeploy after a goal, when the
     * round clock is already running, uses countdown.goal-seconds (default 3); any other countdown
     * uses countdown.seconds (default 5). Both are at least 1.
     */
    private void countdown(Match match, int token) {
        match.state = Match.State.COUNTDOWN;
        for (int side = 1; side <= 2; side++) {
            match.gates[side - 1] = Cages.build(module, match, side, spawnFor(match, side));
        }
        int seconds = match.roundClock
                ? Math.max(1, cfg().getInt("countdown.goal-seconds", 3))
                : Math.max(1, cfg().getInt("countdown.seconds", 5));
        int[] left = {seconds};
        // The timer fires every 20 ticks starting at once. left sits in a one-element array so the
        // lambda can change it. At 0 the cages open with fight as their callback, and the task
        // ends by returning false.
        repeat(match, 0, 20, () -> {
            if (match.state != Match.State.COUNTDOWN || match.deployToken != token) return false;
            if (left[0] <= 0) {
                Cages.open(module, match, match.gates, () -> fight(match));
                return false;
            }
            // Pitch rises by 1.4 / seconds per tick from 0.6. With 5 seconds, left 5 gives 0.6 and
            // left 1 gives 0.6 + 4 * 0.28 = 1.72.
            float pitch = 0.6f + (seconds - left[0]) * (1.4f / seconds);
            for (Player p : match.audience()) {
                // Duelists see their opponent's name; spectators see the first player's name.
                boolean fighter = match.involves(p.getUniqueId());
                title(p, match.rounds > 1 ? "countdown-rounds" : "countdown",
                        withScore(match, Text.ph("seconds", left[0]),
                                Text.ph("player", fighter ? match.name(match.opponent(p.getUniqueId())) : match.firstName)));
                Fx.sound(p, cfg().getString("countdown.sound", "block.note_block.pling"), 1f, pitch);
            }
            left[0]--;
            return true;
        });
    }

    private void fight(Match match) {
        // Only a match still in COUNTDOWN may start fighting, so a cage callback that arrives
        // after a cancel or redeploy does nothing.
        if (match.state != Match.State.COUNTDOWN) return;
        match.cancelTasks();
        match.state = Match.State.FIGHTING;
        match.gates[0] = null;
        match.gates[1] = null;
        // roundStart is set once per round, so redeploys after goals keep the round timer running.
        // fightStart is set once per match and gives the summary's duration.
        if (!match.roundClock) {
            match.roundClock = true;
            match.roundStart = System.currentTimeMillis();
        }
        if (match.fightStart == 0) match.fightStart = System.currentTimeMillis();
        for (Player p : match.audience()) {
            title(p, "fight", withScore(match));
            module.play(p, "fight");
        }
        for (Player p : match.online()) {
            Fx.ring(p.getLocation().add(0, .2, 0), Particle.CRIT, 1.2, 30);
        }
        updateBossBar(match);
    }

    // ------------------------------------------------------------------
    // Tasks & bossbar
    // ------------------------------------------------------------------

    /** Runs a repeating task until the step returns false; it dies with the match. */
    private void repeat(Match match, long delay, long period, BooleanSupplier step) {
        // The handle sits in a one-element array because the lambda must cancel its own task,
        // which exists only after runTaskTimer returns. Adding it to match.tasks lets cancelTasks
        // stop it early.
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!step.getAsBoolean()) holder[0].cancel();
        }, delay, period);
        match.tasks.add(holder[0]);
    }

    private void later(Match match, long delay, Runnable runnable) {
        // Delays below 1 tick are raised to 1.
        match.tasks.add(Bukkit.getScheduler().runTaskLater(plugin, runnable, Math.max(1, delay)));
    }

    /**
     * Unknown color or overlay names fall back to PURPLE and PROGRESS. The bar is shown to the
     * current audience here; spectators who join later get it in spectate.
     */
    private void createBossBar(Match match) {
        if (!cfg().getBoolean("bossbar.enabled", true)) return;
        BossBar.Color color;
        try {
            color = BossBar.Color.valueOf(cfg().getString("bossbar.color", "PURPLE").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            color = BossBar.Color.PURPLE;
        }
        BossBar.Overlay overlay;
        try {
            overlay = BossBar.Overlay.valueOf(cfg().getString("bossbar.overlay", "PROGRESS").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            overlay = BossBar.Overlay.PROGRESS;
        }
        match.bossBar = BossBar.bossBar(Component.empty(), 1f, color, overlay);
        for (Player p : match.audience()) p.showBossBar(match.bossBar);
        updateBossBar(match);
    }

    /**
     * The format is looked up by mode key, then the default format. With a limit, the bar shows
     * remaining time and shrinks: max 300 with 75 seconds elapsed gives 225 remaining and progress
     * 0.75. Without a limit it shows elapsed time and stays full.
     */
    private void updateBossBar(Match match) {
        if (match.bossBar == null) return;
        String format = cfg().getString("bossbar.format." + match.mode.key(),
                cfg().getString("bossbar.format.default", ""));
        long max = maxRoundSeconds();
        // Before the round's first fight the clock is off, so elapsed is 0 and the bar is full.
        long elapsed = match.roundClock ? (System.currentTimeMillis() - match.roundStart) / 1000 : 0;
        long remaining = max > 0 ? Math.max(0, max - elapsed) : elapsed;
        match.bossBar.name(Text.mini().deserialize(Text.caps(format),
                withScore(match, Text.ph("time", Format.time(remaining)))));
        match.bossBar.progress(max > 0 ? Math.max(0, Math.min(1, (float) remaining / max)) : 1f);
    }

    private void actionBar(Match match) {
        // An empty fight-actionbar message turns the action bar off.
        String actionbar = module.raw("fight-actionbar");
        if (actionbar.isEmpty()) return;
        long max = maxRoundSeconds();
        long elapsed = (System.currentTimeMillis() - match.roundStart) / 1000;
        long remaining = max > 0 ? Math.max(0, max - elapsed) : elapsed;
        for (Player p : match.online()) {
            // Players waiting to respawn are skipped. When the opponent is offline, their hearts
            // show as 0.
            if (match.respawning.contains(p.getUniqueId())) continue;
            Player opponent = Bukkit.getPlayer(match.opponent(p.getUniqueId()));
            String hearts = opponent == null ? "0" : hearts(opponent.getHealth());
            Text.actionBar(p, actionbar, Text.ph("player", match.name(match.opponent(p.getUniqueId()))),
                    Text.ph("hearts", hearts), Text.ph("time", Format.time(remaining)),
                    Text.ph("combo", match.stats(p.getUniqueId()).combo));
        }
    }

    private static String hearts(double health) {
        // Converts health points to hearts with one decimal: 17 gives 8.5, and 13.37 gives
        // round(66.85) = 67, shown as 6.7.
        return String.valueOf(Math.round(health / 2 * 10) / 10.0);
    }

    /** Shared placeholders: names, scores, goals, bed marks. */
    private TagResolver[] withScore(Match match, TagResolver... extra) {
        // Bed marks are filled in only in bed modes; other modes get empty strings. round is shown
        // as at least 1. Extra placeholders are appended after the shared ones.
        String alive = cfg().getString("bossbar.bed-alive", "<green>✔");
        String broken = cfg().getString("bossbar.bed-broken", "<red>✘");
        List<TagResolver> list = new ArrayList<>(java.util.List.of(
                Text.ph("player1", match.firstName), Text.ph("player2", match.secondName),
                Text.ph("score1", match.score[0]), Text.ph("score2", match.score[1]),
                Text.ph("goals1", match.goals[0]), Text.ph("goals2", match.goals[1]),
                Text.ph("goal-target", goalsToWin()),
                Text.ph("round", Math.max(1, match.round)),
                Text.ph("rounds", match.rounds), Text.ph("needed", match.needed()),
                Text.phParsed("kit", match.kit.displayName()),
                Text.ph("mode", modeName(match.mode)),
                Text.phParsed("bed1", match.mode.beds() ? (match.arena.bedAlive(1) ? alive : broken) : ""),
                Text.phParsed("bed2", match.mode.beds() ? (match.arena.bedAlive(2) ? alive : broken) : "")));
        list.addAll(java.util.List.of(extra));
        return list.toArray(new TagResolver[0]);
    }

    private int goalsToWin() {
        // At least 1 goal is required, whatever the config says.
        return Math.max(1, cfg().getInt("modes.bridge.goals-to-win", 5));
    }

    // ------------------------------------------------------------------
    // Hooks from the listener
    // ------------------------------------------------------------------

    /** Credits combat stats for a landed hit. */
    void hit(Match match, Player attacker, Player victim, double damage) {
        // Hits count only while FIGHTING. Every hit grows the attacker's combo and may raise
        // bestCombo; the victim's combo drops to 0. Three hits in a row followed by one taken
        // leave bestCombo 3 and combo 0.
        if (match.state != Match.State.FIGHTING) return;
        Match.Stats a = match.stats(attacker.getUniqueId());
        a.hits++;
        a.combo++;
        a.bestCombo = Math.max(a.bestCombo, a.combo);
        a.damage += damage;
        match.stats(victim.getUniqueId()).combo = 0;
    }

    /** Void / Bridge goal / fall-off checks on movement during a fight. */
    void moved(Player player, Match match, Location to) {
        // Movement is ignored outside FIGHTING and for players waiting to respawn.
        if (match.state != Match.State.FIGHTING) return;
        if (match.respawning.contains(player.getUniqueId())) return;
        double voidY = match.arena.voidY(cfg().getDouble("arenas.void-depth", 10.0));
        if (match.mode == DuelMode.SUMO) {
            // Sumo: dropping below the void line (or, without one, a configured
            // depth under the lower spawn) or touching liquid loses the round.
            double sumoY = match.arena.voidYRaw() != null ? voidY
                    : Math.min(match.arena.spawn(1).getY(), match.arena.spawn(2).getY())
                            - cfg().getDouble("modes.sumo.fall-depth", 2.5);
            Material at = to.getBlock().getType();
            // Liquid is detected both from the block at the target location and from the player's
            // own state. Without a void line, spawns at y=64 and y=65 with the default depth 2.5
            // put the loss line at 61.5.
            if (to.getY() < sumoY
                    || at == Material.WATER || at == Material.LAVA
                    || player.isInWater() || player.isInLava()) {
                death(player, match, false, "sumo-fell");
            }
            return;
        }

        // Falling below the void line heals the player first, then counts as a death without the
        // player really dying.
        if (to.getY() < voidY) {
            heal(player);
            death(player, match, false, "fell");
            return;
        }

        // Goals are indexed by side, and 3 - side maps 1 to 2 and 2 to 1. Touching the enemy goal
        // scores; touching your own sends you back to your spawn with an error sound.
        if (match.mode == DuelMode.BRIDGE) {
            int side = match.side(player.getUniqueId());
            Cuboid enemyGoal = match.arena.goal(3 - side);
            Cuboid ownGoal = match.arena.goal(side);
            if (enemyGoal != null && enemyGoal.touches(to)) {
                scoreGoal(match, player, side);
            } else if (ownGoal != null && ownGoal.touches(to)) {
                module.msg(player, "own-goal");
                module.play(player, "error");
                player.teleportAsync(spawnFor(match, side), PlayerTeleportEvent.TeleportCause.PLUGIN);
            }
        }
    }

    /** A death handled without the player actually dying: heal and count it. */
    void fakeDeath(Player victim, Match match) {
        // Healing comes first so the victim is at full health when the death is counted.
        heal(victim);
        death(victim, match, false, "kill");
    }

    /** A real arena death: suppress the death message and drops, then respawn. */
    void realDeath(Player victim, Match match, PlayerDeathEvent event) {
        // The death message is removed, levels are kept and experience never drops. Item drops
        // stay only in loot mode.
        event.deathMessage(null);
        event.setKeepLevel(true);
        event.setShouldDropExperience(false);
        event.setKeepInventory(false);
        if (!lootMode(match)) event.getDrops().clear();
        if (match.state == Match.State.ENDING) {
            // died after the match ended: restore the player on respawn
            restoreOnRespawn.add(victim.getUniqueId());
            return;
        }
        // Only one real death is counted per fight: it must happen while FIGHTING and not while
        // the player is already respawning, the same guard that death applies.
        if (match.state == Match.State.FIGHTING && !match.respawning.contains(victim.getUniqueId())) {
            death(victim, match, true, "kill");
        }
        if (match.state != Match.State.ENDING) {
            // The forced respawn runs on the next tick, after the death event has finished.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (victim.isOnline() && victim.isDead()) victim.spigot().respawn();
            });
        }
    }

    private void death(Player victim, Match match, boolean real, String key) {
        // Both real and faked deaths go through here; the guard stops a death being counted twice
        // for one player.
        if (match.state != Match.State.FIGHTING || match.respawning.contains(victim.getUniqueId())) return;
        UUID id = victim.getUniqueId();
        int side = match.side(id);
        int other = 3 - side;
        match.stats(id).deaths++;
        match.stats(id).combo = 0;
        // Stats are indexed by side - 1; the other side gets the kill.
        match.stats[other - 1].kills++;
        match.stats(id).lastHealth = 0;
        Player killer = match.player(other);
        // The victim's last health is set to 0 and the killer's current health is recorded for the
        // summary.
        if (killer != null) match.stats[other - 1].lastHealth = killer.getHealth();

        Location at = victim.getLocation();
        if (cfg().getBoolean("death-lightning", true) && at.getWorld() != null) {
            at.getWorld().strikeLightningEffect(at);
        }
        Fx.spawn(at.clone().add(0, 1, 0), Particle.LARGE_SMOKE, 40, .4, .05);

        for (Player p : match.audience()) {
            module.msg(p, key, Text.ph("victim", match.name(id)), Text.ph("killer", match.name(other)));
        }

        // Bridge always respawns the victim (default at once). Bed modes respawn the victim while
        // their bed stands (default 3 seconds). Every other case ends the round in favor of the
        // other side.
        if (match.mode == DuelMode.BRIDGE) {
            respawnPlayer(match, victim, cfg().getInt("modes.bridge.respawn-seconds", 0));
            return;
        }
        if (match.mode.beds()) {
            if (match.arena.bedAlive(side)) {
                respawnPlayer(match, victim, cfg().getInt("modes.bed.respawn-seconds", 3));
                return;
            }
            title(victim, "eliminated", withScore(match));
        }
        // faked deaths inside an own-inventory round also drop the inventory
        if (!real && lootMode(match)) dropInventory(victim);
        // roundOver runs before rescue, so the next round or the match end is already scheduled
        // when a player is pulled out of the void.
        roundOver(match, other, false);
        rescue(match, victim);
    }

    /** Teleports a living duelist back to their spawn when they are near or below the void line. */
    private void rescue(Match match, Player player) {
        // Acts only on living duelists still in the match. It triggers below void line + 1: with a
        // void line at 40, a player at y=40.8 is rescued and one at y=41.2 is not.
        if (player.isDead() || !match.involves(player.getUniqueId())) return;
        if (player.getLocation().getY() < match.arena.voidY(cfg().getDouble("arenas.void-depth", 10.0)) + 1) {
            player.setFallDistance(0);
            player.teleportAsync(spawnFor(match, match.side(player.getUniqueId())),
                    PlayerTeleportEvent.TeleportCause.PLUGIN);
        }
    }

    /**
     * Zero or fewer seconds respawn the player at once. Otherwise the player is marked as
     * respawning, which makes moved, death and actionBar skip them, and is put into the waiting
     * view if alive. A once-per-second task counts down and stops early if the mark is gone, the
     * fight has stopped or the player is offline.
     */
    private void respawnPlayer(Match match, Player player, int seconds) {
        UUID id = player.getUniqueId();
        if (seconds <= 0) {
            finishRespawn(match, player);
            return;
        }
        match.respawning.add(id);
        if (!player.isDead()) toRespawnView(match, player);
        int[] left = {seconds};
        repeat(match, 0, 20, () -> {
            if (!match.respawning.contains(id) || match.state != Match.State.FIGHTING) return false;
            Player p = Bukkit.getPlayer(id);
            if (p == null) return false;
            if (left[0] <= 0) {
                finishRespawn(match, p);
                return false;
            }
            title(p, "respawning", withScore(match, Text.ph("seconds", left[0])));
            module.play(p, "respawn-tick");
            left[0]--;
            return true;
        });
        updateBossBar(match);
    }

    /** Spectator view above the player's spawn while waiting to respawn. */
    private void toRespawnView(Match match, Player player) {
        // Spectator mode above the spawn, at respawn-view-height (default 6), pitched 60 degrees
        // downward.
        player.setGameMode(GameMode.SPECTATOR);
        Location view = spawnFor(match, match.side(player.getUniqueId()))
                .add(0, cfg().getDouble("modes.bed.respawn-view-height", 6.0), 0);
        view.setPitch(60f);
        player.teleportAsync(view, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    private void finishRespawn(Match match, Player player) {
        UUID id = player.getUniqueId();
        // If the fight has stopped, the mark is just cleared.
        if (match.state != Match.State.FIGHTING) {
            match.respawning.remove(id);
            return;
        }
        // A player who is still dead stays marked; after 3 ticks a respawn is forced and this runs
        // again once they are alive.
        if (player.isDead()) {
            match.respawning.add(id);
            later(match, 3, () -> {
                Player p = Bukkit.getPlayer(id);
                if (p == null || match.state != Match.State.FIGHTING) return;
                if (p.isDead()) p.spigot().respawn();
                if (!p.isDead()) finishRespawn(match, p);
            });
            return;
        }
        match.respawning.remove(id);
        int side = match.side(id);
        // Items are re-armed only when the kit does not keep inventory.
        prepare(player, match, side, !match.kit.rules().keepInventory);
        player.teleportAsync(spawnFor(match, side), PlayerTeleportEvent.TeleportCause.PLUGIN)
                .thenAccept(ok -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    player.setFallDistance(0);
                    Fx.burst(player.getLocation().add(0, 1, 0), Particle.END_ROD, 20, 0.1);
                }));
        title(player, "respawned", withScore(match));
        module.play(player, "respawn");
    }

    /** After a respawn in an active match, puts a still-respawning duelist back into the waiting view. */
    void respawnedInMatch(Player player) {
        // After a server respawn, a player whose countdown is still running goes back to the
        // waiting view instead of playing.
        Match match = match(player);
        if (match == null || !match.active()) return;
        if (match.respawning.contains(player.getUniqueId())) toRespawnView(match, player);
    }

    /** The spawn point for a player in an active match, else null. */
    Location matchRespawnPoint(Player player) {
        // Returns the duelist's side spawn while the match is active, else null.
        Match match = match(player);
        if (match == null || !match.active()) return null;
        return spawnFor(match, match.side(player.getUniqueId()));
    }

    /**
     * Counts the goal for the side and for the scorer. Reaching goalsToWin ends the round for that
     * side: at 4 to 2 with the default 5, a goal by side 1 makes 5 and wins. Otherwise tracked
     * entities are cleared and both players redeploy without starting a new round.
     */
    private void scoreGoal(Match match, Player scorer, int side) {
        match.goals[side - 1]++;
        match.stats(scorer.getUniqueId()).goals++;
        Location at = scorer.getLocation();
        firework(at);
        Fx.burst(at.clone().add(0, 1, 0), Particle.TOTEM_OF_UNDYING, 40, .3);
        for (Player p : match.audience()) {
            title(p, "goal", withScore(match, Text.ph("player", scorer.getName())));
            module.play(p, "goal");
            module.msg(p, "goal-scored", withScore(match, Text.ph("player", scorer.getName())));
        }
        if (match.goals[side - 1] >= goalsToWin()) {
            roundOver(match, side, false);
            return;
        }
        clearEntities(match, false);
        deploy(match, false);
    }

    /** A bed was broken during the fight. */
    void bedDestroyed(Match match, int bedSide, Player breaker) {
        // The breaker is credited. The bed's owner sees the bed-lost title and sound, and everyone
        // else sees bed-destroyed.
        match.stats(breaker.getUniqueId()).beds++;
        Location at = match.arena.bedLocation(bedSide);
        if (at != null) {
            Fx.burst(at.clone().add(0.5, .6, 0.5), Particle.FLAME, 40, .15);
            Fx.sound(at, "entity.wither.break_block", .8f, 1.2f);
        }
        String owner = match.name(bedSide);
        for (Player p : match.audience()) {
            boolean ownerView = p.getUniqueId().equals(match.id(bedSide));
            title(p, ownerView ? "bed-lost" : "bed-destroyed",
                    withScore(match, Text.ph("player", breaker.getName()), Text.ph("owner", owner)));
            module.play(p, ownerView ? "bed-lost" : "bed-destroyed");
            module.msg(p, "bed-broken", Text.ph("player", breaker.getName()), Text.ph("owner", owner));
        }
        // The bossbar update runs on the next tick; its bed marks come from the arena's bedAlive.
        Bukkit.getScheduler().runTask(plugin, () -> updateBossBar(match));
    }

    /**
     * Bridge: more goals wins, and equal goals draw whatever the health. In other modes with
     * timeout-health-decides, a single standing bed decides first in bed modes. Otherwise health
     * must differ by at least 0.5: 14.0 against 13.6 draws, and 14.0 against 13.5 goes to side 1.
     * An offline player counts as 0 health.
     */
    private void roundTimeout(Match match) {
        int winner = 0;
        if (match.mode == DuelMode.BRIDGE) {
            winner = match.goals[0] > match.goals[1] ? 1 : match.goals[1] > match.goals[0] ? 2 : 0;
        } else if (cfg().getBoolean("rounds.timeout-health-decides", true)) {
            Player a = match.player(1);
            Player b = match.player(2);
            double ha = a == null ? 0 : a.getHealth();
            double hb = b == null ? 0 : b.getHealth();
            if (match.mode.beds()) {
                boolean bedA = match.arena.bedAlive(1);
                boolean bedB = match.arena.bedAlive(2);
                if (bedA != bedB) winner = bedA ? 1 : 2;
            }
            if (winner == 0 && Math.abs(ha - hb) >= 0.5) winner = ha > hb ? 1 : 2;
        }
        // Health at the timeout is stored for the summary before the round closes.
        for (Player p : match.online()) match.stats(p.getUniqueId()).lastHealth = p.getHealth();
        for (Player p : match.audience()) module.msg(p, "round-timeout");
        roundOver(match, winner, true);
    }

    private void roundOver(Match match, int winnerSide, boolean timeout) {
        // A second call in the same round does nothing. roundsPlayed counts every decided round
        // including draws; a draw adds no score.
        if (match.state == Match.State.ROUND_END || match.state == Match.State.ENDING) return;
        match.cancelTasks();
        match.roundsPlayed++;
        if (winnerSide > 0) match.score[winnerSide - 1]++;

        // A positive result names the winning side; -1 ends the match as a draw with a null
        // winner.
        int decided = decide(match);
        if (decided != 0) {
            end(match, decided > 0 ? match.id(decided) : null, timeout ? Reason.TIMEOUT : Reason.DEATH);
            return;
        }

        // Between rounds the players are healed and their combos reset.
        match.state = Match.State.ROUND_END;
        for (Player p : match.online()) {
            heal(p);
            match.stats(p.getUniqueId()).combo = 0;
        }
        String winnerName = winnerSide > 0 ? match.name(winnerSide) : "";
        for (Player p : match.audience()) {
            // A draw shows round-draw, spectators get round-spectator (played with the round-won
            // sound), and duelists get round-won or round-lost.
            String key = winnerSide == 0 ? "round-draw"
                    : !match.involves(p.getUniqueId()) ? "round-spectator"
                    : match.side(p.getUniqueId()) == winnerSide ? "round-won" : "round-lost";
            title(p, key, withScore(match, Text.ph("player", winnerName)));
            module.play(p, key.equals("round-spectator") ? "round-won" : key);
            module.msg(p, winnerSide == 0 ? "round-result-draw" : "round-result",
                    withScore(match, Text.ph("player", winnerName)));
        }
        if (winnerSide > 0) {
            Player winner = match.player(winnerSide);
            if (winner != null) Fx.helix(winner.getLocation(), Particle.HAPPY_VILLAGER, 0.8, 2.0, 30, .0);
        }
        updateBossBar(match);
        // The next round starts after rounds.between-seconds (at least 1, default 3) converted to
        // ticks; the state check skips it if the match has ended in the meantime.
        later(match, Math.max(1, cfg().getLong("rounds.between-seconds", 3)) * 20L, () -> {
            if (match.state == Match.State.ROUND_END) startRound(match);
        });
    }

    /**
     * The match decision: >0 winner side, -1 draw, 0 keep playing. Level scores
     * after all rounds draw when allowed; otherwise tie-breaker rounds are played
     * up to the configured limit.
     */
    private int decide(Match match) {
        // With rounds left, a lead larger than the rounds remaining ends the match early: with 2
        // left, 3 to 0 decides for side 1 and 2 to 0 keeps going, unless needed is already
        // reached. Once all rounds are played, unequal scores decide.
        int a = match.score[0];
        int b = match.score[1];
        int need = match.needed();
        if (a >= need) return 1;
        if (b >= need) return 2;

        int remaining = match.rounds - match.roundsPlayed;
        if (remaining > 0) { // decided early once the lead can't be caught
            if (a > b + remaining) return 1;
            if (b > a + remaining) return 2;
            return 0;
        }
        if (a != b) return a > b ? 1 : 2;
        // With draws disallowed, 3 rounds and the default 3 tie-breakers, level scores keep play
        // going until 6 rounds are played and then draw.
        if (cfg().getBoolean("rounds.allow-draw", true)) return -1;
        return match.roundsPlayed >= match.rounds + Math.max(0, cfg().getInt("rounds.max-tiebreakers", 3))
                ? -1 : 0;
    }

    // ------------------------------------------------------------------
    // End of match
    // ------------------------------------------------------------------

    /** Ends a match: results, announcements, summary and the delayed restore. */
    void end(Match match, UUID winnerId, Reason reason) {
        // ENDING is set before anything else, so a second end call and the state guards in the
        // hooks stop reacting.
        if (match.state == Match.State.ENDING) return;
        match.state = Match.State.ENDING;
        match.cancelTasks();
        match.respawning.clear();

        boolean cancelled = reason == Reason.CANCELLED;
        boolean draw = winnerId == null;
        // On a draw there is no loser.
        UUID loserId = draw ? null : match.opponent(winnerId);
        // Loot needs a real winner and no cancellation; the winner is recorded as looter.
        boolean loot = lootMode(match) && !draw && !cancelled;
        if (loot) match.looter = winnerId;

        clearEntities(match, false);
        // For endings other than death, the living duelists' current health is kept for the
        // summary.
        if (reason != Reason.DEATH) {
            for (Player p : match.online()) {
                if (!p.isDead()) match.stats(p.getUniqueId()).lastHealth = p.getHealth();
            }
        }
        hideBossBar(match);

        // Cancelled matches record no result. A draw adds a draw to both players' stats under the
        // kit; otherwise a win and a loss are added.
        if (!cancelled) {
            String kitId = match.kit.id();
            if (draw) {
                module.db().addResult(match.first, match.firstName, kitId, "draws");
                module.db().addResult(match.second, match.secondName, kitId, "draws");
            } else {
                module.db().addResult(winnerId, match.name(winnerId), kitId, "wins");
                module.db().addResult(loserId, match.name(loserId), kitId, "losses");
            }
            announce(match, winnerId, loserId, reason);
            summary(match, winnerId);
        }

        for (UUID id : List.of(match.first, match.second)) {
            Snapshot snapshot = module.db().snapshot(id);
            if (loot && snapshot != null) {
                // in loot mode the items are not given back from the snapshot
                snapshot.restoreItems = false;
                module.db().saveSnapshot(snapshot);
            }
            // A player whose quit is being processed is treated as offline here; quit handles them
            // itself.
            Player p = quitting.contains(id) ? null : Bukkit.getPlayer(id);
            if (p == null) continue;
            plugin.combat().untag(p);
            if (cancelled) {
                module.msg(p, "match-cancelled");
            } else if (draw) {
                title(p, "draw", withScore(match));
                module.play(p, "draw");
            } else if (id.equals(winnerId)) {
                title(p, "victory", withScore(match, Text.ph("player", match.name(loserId))));
                module.play(p, "victory");
                firework(p.getLocation());
                Fx.helix(p.getLocation(), Particle.TOTEM_OF_UNDYING, 0.9, 2.2, 40, .0);
                if (loot) module.msg(p, "loot-time",
                        Text.ph("seconds", cfg().getInt("own-inventory.loot-seconds", 10)));
            } else {
                title(p, "defeat", withScore(match, Text.ph("player", match.name(winnerId))));
                module.play(p, "defeat");
            }
            // dead players are restored on respawn instead
            if (p.isDead()) {
                restoreOnRespawn.add(id);
                continue;
            }
            // Living duelists leave spectator mode, are healed and pulled out of the void before
            // the delayed restore.
            if (p.getGameMode() == GameMode.SPECTATOR) p.setGameMode(GameMode.SURVIVAL);
            heal(p);
            rescue(match, p);
            // Restore delay in ticks: 1 when cancelled, the loot window (default 10 seconds) for a
            // looting winner, else end-delay-seconds (default 3, so 60 ticks).
            long delay = cancelled ? 1L : Math.max(1L, (loot && id.equals(winnerId)
                    ? cfg().getLong("own-inventory.loot-seconds", 10)
                    : cfg().getLong("end-delay-seconds", 3)) * 20L);
            // The restore tasks are added after cancelTasks has run, so they stay on the match.
            match.tasks.add(Bukkit.getScheduler().runTaskLater(plugin,
                    () -> finishPlayer(match, id), delay));
        }

        // spectators exit after the regular end delay
        long spectatorDelay = cancelled ? 1L : cfg().getLong("end-delay-seconds", 3) * 20L;
        // Spectators are removed after the normal end delay, or after 1 tick on a cancel, without
        // a message.
        match.tasks.add(Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (UUID spectatorId : Set.copyOf(match.spectators)) {
                Player spectator = Bukkit.getPlayer(spectatorId);
                if (spectator != null) leaveSpectate(spectator, false);
            }
        }, Math.max(1L, spectatorDelay)));

        // Covers the case where no duelist maps to the match any more, so the arena is freed at
        // once.
        checkFinished(match);
    }

    private void announce(Match match, UUID winnerId, UUID loserId, Reason reason) {
        String key;
        TagResolver[] ph;
        if (winnerId == null) {
            key = "result-draw";
            ph = withScore(match, Text.ph("player", match.firstName), Text.ph("opponent", match.secondName));
        } else {
            // Quit and forfeit have their own keys; otherwise multi-round matches use
            // result-rounds.
            key = switch (reason) {
                case QUIT -> "result-quit";
                case FORFEIT -> "result-forfeit";
                default -> match.rounds > 1 ? "result-rounds" : "result";
            };
            // The hearts shown are the winner's last recorded health; scores are looked up by each
            // player's side.
            ph = withScore(match, Text.ph("winner", match.name(winnerId)),
                    Text.ph("loser", match.name(loserId)),
                    Text.ph("hearts", hearts(match.stats(winnerId).lastHealth)),
                    Text.ph("arena", match.arena.name()),
                    Text.ph("winner-score", match.score[match.side(winnerId) - 1]),
                    Text.ph("loser-score", match.score[match.side(loserId) - 1]));
        }
        // Results go to every online player when broadcast-results is on, else only to the match's
        // audience.
        if (cfg().getBoolean("broadcast-results", true)) {
            for (Player online : Bukkit.getOnlinePlayers()) module.msg(online, key, ph);
        } else {
            for (Player p : match.audience()) module.msg(p, key, ph);
        }
    }

    /** The statistics block, sent to everyone attached to the match. */
    private void summary(Match match, UUID winnerId) {
        // Duration counts from the match's first fight, and is 0 if no fight ever started.
        long seconds = match.fightStart == 0 ? 0 : (System.currentTimeMillis() - match.fightStart) / 1000;
        TagResolver[] head = withScore(match,
                Text.ph("duration", Format.time(seconds)),
                Text.ph("winner", winnerId == null ? "-" : match.name(winnerId)),
                Text.ph("arena", match.arena.name()),
                Text.ph("played", match.roundsPlayed));
        List<String> header = cfg().getStringList("messages.summary-header");
        List<String> footer = cfg().getStringList("messages.summary-footer");
        // The per-player line is chosen by mode: Bridge, bed modes or the default line.
        String line = module.raw(match.mode == DuelMode.BRIDGE ? "summary-player-bridge"
                : match.mode.beds() ? "summary-player-bed" : "summary-player");
        for (Player viewer : match.audience()) {
            for (String h : header) Text.sendPlain(viewer, h, head);
            for (int side = 1; side <= 2; side++) {
                Match.Stats s = match.stats[side - 1];
                // On a draw both players get the loser marker.
                boolean won = winnerId != null && match.id(side).equals(winnerId);
                Text.sendPlain(viewer, line, Text.ph("player", match.name(side)),
                        Text.phParsed("marker", won ? module.raw("summary-winner-marker") : module.raw("summary-loser-marker")),
                        Text.ph("hits", s.hits), Text.ph("combo", s.bestCombo),
                        Text.ph("damage", hearts(s.damage)), Text.ph("health", hearts(s.lastHealth)),
                        Text.ph("kills", s.kills), Text.ph("deaths", s.deaths),
                        Text.ph("goals", s.goals), Text.ph("beds", s.beds),
                        Text.ph("score", match.score[side - 1]));
            }
            for (String f : footer) Text.sendPlain(viewer, f, head);
        }
    }

    /** Restores one duelist after the end delay and closes the match if done. */
    private void finishPlayer(Match match, UUID id) {
        // The two-argument remove deletes the mapping only if it still points at this match. Only
        // a living player with a snapshot is restored; dead players are handled later by
        // respawned.
        matches.remove(id, match);
        Player player = Bukkit.getPlayer(id);
        Snapshot snapshot = module.db().snapshot(id);
        if (player != null && snapshot != null && !player.isDead()) {
            snapshot.restore(player, false);
            module.db().deleteSnapshot(id);
            module.msg(player, "restored");
        }
        checkFinished(match);
    }

    /** Once nobody is left in the match, reset the geometry and free the arena. */
    private void checkFinished(Match match) {
        // Proceeds only when no player maps to the match, it is ENDING and it is still in running.
        // The full sweep and rollback run before the arena is freed, and the queue is processed on
        // the next tick.
        if (matches.containsValue(match)) return;
        if (match.state != Match.State.ENDING || !running.contains(match)) return;
        clearEntities(match, true);
        match.rollback.restore();
        running.remove(match);
        match.arena.inUse(false);
        Bukkit.getScheduler().runTask(plugin, this::processQueue);
    }

    private void hideBossBar(Match match) {
        if (match.bossBar == null) return;
        // Besides the audience, both duelists are looked up by id so that each one online gets the
        // bar hidden.
        for (Player p : match.audience()) p.hideBossBar(match.bossBar);
        for (UUID id : List.of(match.first, match.second)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.hideBossBar(match.bossBar);
        }
    }

    // ------------------------------------------------------------------
    // Queue
    // ------------------------------------------------------------------

    /** Starts queued matches as arenas free up (FIFO per compatible pair). */
    void processQueue() {
        // Walks a copy in order. An entry whose kit is gone, or that no arena suits, is dropped.
        // An entry with no free arena right now stays for a later call, while later entries with
        // other kits may still start.
        if (!module.isEnabled()) return;
        for (Queued q : List.copyOf(queue)) {
            DuelKit kit = module.data().kit(q.kit());
            Player a = Bukkit.getPlayer(q.first());
            Player b = Bukkit.getPlayer(q.second());
            if (kit == null) {
                queue.remove(q);
                for (Player p : new Player[]{a, b}) {
                    if (p != null) module.msg(p, "kit-not-found", Text.ph("kit", q.kit()));
                }
                continue;
            }
            if (!module.data().anyArenaFor(kit)) {
                queue.remove(q);
                for (Player p : new Player[]{a, b}) if (p != null) module.msg(p, "queue-cancelled");
                continue;
            }
            Arena arena = module.data().freeArena(kit);
            if (arena == null) continue;
            // The entry is removed before the player checks; if either player is offline, in a
            // match or spectating, the pair is cancelled rather than requeued.
            queue.remove(q);
            if (a == null || b == null || matches.containsKey(a.getUniqueId())
                    || matches.containsKey(b.getUniqueId())
                    || spectating.containsKey(a.getUniqueId()) || spectating.containsKey(b.getUniqueId())) {
                for (Player p : new Player[]{a, b}) if (p != null) module.msg(p, "queue-cancelled");
                continue;
            }
            begin(a, b, arena, kit, q.rounds());
        }
    }

    // ------------------------------------------------------------------
    // Arena hygiene & effects
    // ------------------------------------------------------------------

    /**
     * Removes match-tracked entities; with {@code everything}, also sweeps loose
     * items, orbs, projectiles, TNT and falling blocks from the region plus a
     * two-block margin.
     */
    private void clearEntities(Match match, boolean everything) {
        // Tracked entities are removed, but a tracked player never is; the tracking set is then
        // emptied.
        for (UUID id : match.entities) {
            Entity entity = Bukkit.getEntity(id);
            if (entity == null || !entity.isValid() || entity instanceof Player) continue;
            entity.remove();
        }
        match.entities.clear();
        if (!everything) return;
        World world = match.region.bukkitWorld();
        if (world == null) return;
        // The full sweep covers the region widened by 2 blocks and removes items, orbs, arrows,
        // TNT, falling blocks, fireballs and other projectiles, but not fireworks.
        for (Entity entity : world.getNearbyEntities(match.region.expand(2).box())) {
            if (entity instanceof Item
                    || entity instanceof ExperienceOrb
                    || entity instanceof AbstractArrow
                    || entity instanceof TNTPrimed
                    || entity instanceof FallingBlock
                    || entity instanceof Fireball
                    || entity instanceof Projectile && !(entity instanceof Firework)) {
                entity.remove();
            }
        }
    }

    /** Registers an entity as match-owned and swept at the end. */
    void track(Match match, Entity entity) {
        match.entities.add(entity.getUniqueId());
    }

    private void firework(Location at) {
        // Turned off by victory-firework, and skipped when the location has no world. Power is 1.
        if (!cfg().getBoolean("victory-firework", true) || at.getWorld() == null) return;
        at.getWorld().spawn(at.clone().add(0, 1, 0), Firework.class, firework -> {
            FireworkMeta meta = firework.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                    .with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.fromRGB(0xA855F7), Color.fromRGB(0xEC4899))
                    .withFade(Color.WHITE).flicker(true).trail(true).build());
            meta.setPower(1);
            firework.setFireworkMeta(meta);
            // marks the firework as one spawned by duels
            firework.getPersistentDataContainer().set(module.fireworkKey(), PersistentDataType.BYTE, (byte) 1);
        });
    }

    /** Sends the named title from the config file (missing section = nothing sent). */
    private void title(Player player, String key, TagResolver... placeholders) {
        ConfigurationSection s = cfg().getConfigurationSection("titles." + key);
        // A missing titles section sends nothing. Timings default to 0, 25 and 5 ticks.
        if (s == null) return;
        Text.title(player, s.getString("title", ""), s.getString("subtitle", ""),
                s.getInt("fade-in", 0), s.getInt("stay", 25), s.getInt("fade-out", 5), placeholders);
    }

    /** Launches a fireball in the aim direction with a per-player cooldown; uses up one item outside creative. */
    void launchFireball(Player player, Match match, org.bukkit.inventory.ItemStack hand) {
        long now = System.currentTimeMillis();
        Long last = fireballCooldown.get(player.getUniqueId());
        // With the default 500 ms, a second launch 300 ms later does nothing. The timestamp is
        // written only when a launch happens.
        if (last != null && now - last < cfg().getLong("fireball.cooldown-ms", 500)) return;
        fireballCooldown.put(player.getUniqueId(), now);
        Vector direction = player.getEyeLocation().getDirection().normalize();
        // The speed scales the normalized aim vector.
        Fireball fireball = player.launchProjectile(Fireball.class,
                direction.clone().multiply(cfg().getDouble("fireball.speed", 1.6)));
        fireball.setYield((float) cfg().getDouble("fireball.yield", 2.0));
        fireball.setIsIncendiary(cfg().getBoolean("fireball.incendiary", false));
        // The fireball is tracked so the next clearEntities removes it.
        track(match, fireball);
        // Outside creative mode, the item in the hand loses one.
        if (player.getGameMode() != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
        Fx.sound(player.getLocation(), cfg().getString("fireball.sound", "entity.ghast.shoot"), 0.8f, 1.2f);
    }

    // ------------------------------------------------------------------
    // Player actions
    // ------------------------------------------------------------------

    /** Concedes the current match (the /duel forfeit path). */
    void forfeit(Player player) {
        Match match = match(player);
        if (match == null || match.state == Match.State.ENDING) {
            fail(player, "not-in-duel");
            return;
        }
        // In loot mode, forfeiting mid-fight drops the forfeiter's items before the opponent is
        // declared winner.
        if (lootMode(match) && match.state == Match.State.FIGHTING) dropInventory(player);
        end(match, match.opponent(player.getUniqueId()), Reason.FORFEIT);
    }

    /** Drops a player's whole inventory as real item entities. */
    private static void dropInventory(Player player) {
        player.closeInventory();
        Location at = player.getLocation();
        for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents()) {
            // Air and empty slots are skipped, and the inventory is cleared afterwards.
            if (item != null && !item.getType().isAir()) at.getWorld().dropItemNaturally(at, item);
        }
        player.getInventory().clear();
    }

    /** Quit safety: forfeits an active match, drops the queue/request state. */
    void quit(Player player) {
        // Requests, respawn marks and the fireball cooldown are cleared first. Any queued pair
        // that contains the player is removed and the partner is told.
        UUID id = player.getUniqueId();
        dropRequests(id);
        restoreOnRespawn.remove(id);
        fireballCooldown.remove(id);
        for (Queued q : List.copyOf(queue)) {
            if (q.first().equals(id) || q.second().equals(id)) {
                queue.remove(q);
                Player other = Bukkit.getPlayer(q.first().equals(id) ? q.second() : q.first());
                if (other != null) module.msg(other, "queue-cancelled");
            }
        }
        // marks the player so end() and leaveSpectate() skip the full restore
        quitting.add(id);
        // quitting is set before end runs and cleared in finally, so it is removed even if a step
        // throws.
        try {
            if (spectating.containsKey(id)) {
                leaveSpectate(player, false); // snapshot stays for the join path
                return;
            }
            Match match = matches.get(id);
            if (match == null) return;
            if (match.state != Match.State.ENDING) {
                if (lootMode(match) && match.state == Match.State.FIGHTING && !player.isDead()) {
                    dropInventory(player);
                }
                // Quitting during the first STARTING phase of round 1 cancels the match with no
                // result; later it counts as a quit, a loss for the quitter.
                boolean inArena = match.state != Match.State.STARTING || match.round > 1;
                end(match, match.opponent(id), inArena ? Reason.QUIT : Reason.CANCELLED);
            }
            matches.remove(id, match); // the stored snapshot waits for the next join
            // reset the quitter's state now; the snapshot itself is kept
            Snapshot snapshot = module.db().snapshot(id);
            // The snapshot itself is kept for the next join; only state is applied now, and only
            // to a living player.
            if (snapshot != null && !player.isDead()) snapshot.applyState(player);
            if (match.bossBar != null) player.hideBossBar(match.bossBar);
            // Removing the quitter may leave no one mapped, so the arena can be freed here.
            checkFinished(match);
        } finally {
            quitting.remove(id);
        }
    }

    /** Join restoration: a saved snapshot for a player not in a match is restored, the teleport after 2 ticks. */
    void join(Player player) {
        UUID id = player.getUniqueId();
        Snapshot snapshot = module.db().snapshot(id);
        // Players still in a match or spectating are skipped.
        if (snapshot == null || matches.containsKey(id) || spectating.containsKey(id)) return;
        if (player.isDead()) {
            // dead on join: restore after the respawn instead
            restoreOnRespawn.add(id);
            return;
        }
        // State is applied at once and the teleport follows 2 ticks later; the snapshot is deleted
        // before that, and the task keeps its own reference.
        snapshot.applyState(player);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) player.teleportAsync(snapshot.location(),
                    PlayerTeleportEvent.TeleportCause.PLUGIN);
        }, 2L);
        module.db().deleteSnapshot(id);
        module.msg(player, "restored-join");
    }

    /** Restores a player that was marked for restoration on respawn. */
    void respawned(Player player) {
        UUID id = player.getUniqueId();
        // Acts only once per mark, since the mark is removed here.
        if (!restoreOnRespawn.remove(id)) return;
        // drop the player from the match they left behind so it can finish
        Match match = matches.remove(id);
        Snapshot snapshot = module.db().snapshot(id);
        if (snapshot != null) {
            snapshot.restore(player, false);
            module.db().deleteSnapshot(id);
            module.msg(player, "restored");
        }
        // Removing the player may leave the match empty, so it can finish now.
        if (match != null) checkFinished(match);
    }

    boolean pendingRespawn(Player player) {
        return restoreOnRespawn.contains(player.getUniqueId());
    }

    /** Saved location for the respawn-safety scheduler; null without a snapshot. */
    Location respawnLocation(Player player) {
        // Returns the saved snapshot location, or null without a snapshot.
        Snapshot snapshot = module.db().snapshot(player.getUniqueId());
        return snapshot == null ? null : snapshot.location();
    }

    // ------------------------------------------------------------------
    // Spectating & leaving
    // ------------------------------------------------------------------

    /** Puts the spectator into the match's configured spectator point. */
    void spectate(Player player, Player target) {
        // Checks run in order: feature on, target fighting, spectator free, spectator not tagged,
        // spectate point set.
        if (!cfg().getBoolean("spectating.enabled", true)) {
            fail(player, "spectate-disabled");
            return;
        }
        Match match = matches.get(target.getUniqueId());
        if (match == null || match.state == Match.State.ENDING) {
            fail(player, "spectate-not-fighting", Text.ph("player", target.getName()));
            return;
        }
        if (busy(player)) {
            fail(player, "already-busy");
            return;
        }
        if (plugin.combat().isTagged(player)) {
            fail(player, "in-combat");
            return;
        }
        Location point = match.arena.spectatePoint();
        if (point == null) {
            fail(player, "spectate-not-fighting", Text.ph("player", target.getName()));
            return;
        }
        player.closeInventory();
        // The snapshot is saved and the mappings registered before the teleport completes, so a
        // quit during the teleport is still handled.
        module.db().saveSnapshot(Snapshot.capture(player));
        spectating.put(player.getUniqueId(), match);
        match.spectators.add(player.getUniqueId());
        player.teleportAsync(point, PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(ok ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The teleport callback does nothing if the player has stopped spectating or
                    // moved to another match meanwhile.
                    if (spectating.get(player.getUniqueId()) != match) return; // left/quit meanwhile
                    if (!ok) {
                        leaveSpectate(player, false);
                        return;
                    }
                    player.setGameMode(GameMode.SPECTATOR);
                    // The bossbar is shown only while the match is still active.
                    if (match.bossBar != null && match.active()) player.showBossBar(match.bossBar);
                    module.msg(player, "spectating", Text.ph("first", match.firstName),
                            Text.ph("second", match.secondName));
                    module.play(player, "spectate");
                }));
    }

    /** Removes a spectator (requested, on match end, on quit). */
    void leaveSpectate(Player player, boolean message) {
        // Removing the mapping first makes a repeated call do nothing.
        Match match = spectating.remove(player.getUniqueId());
        if (match == null) return;
        match.spectators.remove(player.getUniqueId());
        if (match.bossBar != null) player.hideBossBar(match.bossBar);
        Snapshot snapshot = module.db().snapshot(player.getUniqueId());
        if (snapshot != null) {
            // a quitting spectator's snapshot waits for the join restoration
            if (!quitting.contains(player.getUniqueId()) && player.isOnline()) {
                snapshot.restore(player, false);
                module.db().deleteSnapshot(player.getUniqueId());
            } else {
                // reset the state only; the snapshot is kept
                snapshot.applyState(player);
            }
        }
        if (message) module.msg(player, "spectate-left");
    }

    /** Leaves a pending queue or a match view without forfeiting anything. */
    void leave(Player player) {
        UUID id = player.getUniqueId();
        // Spectating is checked first; then queue entries are removed. An active duelist is told
        // to forfeit instead.
        if (spectating.containsKey(id)) {
            leaveSpectate(player, true);
            return;
        }
        boolean removed = false;
        for (Queued q : List.copyOf(queue)) {
            if (q.first().equals(id) || q.second().equals(id)) {
                queue.remove(q);
                removed = true;
                Player other = Bukkit.getPlayer(q.first().equals(id) ? q.second() : q.first());
                if (other != null) module.msg(other, "queue-cancelled");
            }
        }
        if (removed) module.msg(player, "queue-left");
        else if (matches.containsKey(id)) fail(player, "use-forfeit");
        else fail(player, "nothing-to-leave");
    }

    // ------------------------------------------------------------------
    // Shutdown
    // ------------------------------------------------------------------

    /** An arena is being removed: cancel its match (queue drops naturally). */
    void cancelArena(Arena arena) {
        for (Match match : List.copyOf(running)) {
            // Arenas are compared by identity.
            if (match.arena == arena) end(match, null, Reason.CANCELLED);
        }
    }

    /** Plugin stop: resets every arena and restores everyone in a match or spectating. */
    void shutdown() {
        // Nothing is delayed here: every running match is reset at once, and errors from the
        // entity sweep are ignored so the rollback still runs.
        for (Match match : List.copyOf(running)) {
            match.cancelTasks();
            match.state = Match.State.ENDING;
            hideBossBar(match);
            try {
                clearEntities(match, true);
            } catch (Exception ignored) {
            }
            match.rollback.restore();
            match.arena.inUse(false);
        }
        Set<UUID> everyone = new HashSet<>(matches.keySet());
        everyone.addAll(spectating.keySet());
        for (UUID id : everyone) {
            Player player = Bukkit.getPlayer(id);
            Snapshot snapshot = module.db().snapshot(id);
            // Living players with a snapshot are restored; dead or offline players keep their
            // snapshot in storage.
            if (player != null && snapshot != null && !player.isDead()) {
                snapshot.restore(player, true);
                module.db().deleteSnapshot(id);
                module.msg(player, "match-cancelled");
            }
        }
        // All in-memory state is emptied last.
        running.clear();
        matches.clear();
        spectating.clear();
        queue.clear();
        requests.clear();
        restoreOnRespawn.clear();
        fireballCooldown.clear();
    }
}
