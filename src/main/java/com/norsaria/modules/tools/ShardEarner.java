package com.norsaria.modules.tools;

import com.norsaria.text.Text;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Awards shards for time played and for player kills. Each source can be toggled and has its own
 * idle/victim rules so it can't simply be farmed.
 */
final class ShardEarner implements Listener {

    private static final String MULTIPLIER_PREFIX = "core.shards.multiplier.";

    private final ToolsModule module;
    /** Last-interaction timestamps used for idle (AFK) detection. */
    private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
    /** Accumulated active minutes per player for the next playtime payout. */
    private final Map<UUID, Integer> activeMinutes = new HashMap<>();
    /** When a given killer last scored on a given victim, for the anti-farm cooldown. */
    private final Map<String, Long> lastKill = new HashMap<>();

    ShardEarner(ToolsModule module) {
        this.module = module;
        // Seeds players already online, because a missing timestamp counts as AFK and they would
        // earn nothing until they next moved.
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            lastActive.put(player.getUniqueId(), now);
        }
    }

    /** The {@code shards.<name>} config section, created empty when missing. */
    private ConfigurationSection section(String name) {
        ConfigurationSection section =
                module.config().getConfigurationSection("shards." + name);
        // A missing section is replaced by an empty one, so every getter below falls back to its
        // default.
        return section != null ? section : module.config().createSection("shards." + name);
    }

    // ===== activity tracking =================================================================

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        lastActive.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        lastActive.remove(id);
        // After a rejoin, the minute count starts again from zero.
        activeMinutes.remove(id);
    }

    /** Any deliberate movement counts as activity; standing still the whole minute does not. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Only a turn of the head or a move into another block counts. Drifting inside one block,
        // or a cancelled move, leaves the timestamp alone.
        if (event.hasChangedOrientation() || event.hasChangedBlock()) {
            lastActive.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncChatEvent event) {
        lastActive.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        lastActive.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /** Whether the player is AFK: the "afk" metadata, then the stored flag, then local idle detection. */
    private boolean isAfk(Player player) {
        for (MetadataValue meta : player.getMetadata("afk")) {
            if (meta.asBoolean()) {
                return true;
            }
        }
        if (module.plugin().users().get(player).flag("afk", false)) {
            return true;
        }
        // Floored at 1 minute, so 0 or a negative value cannot make every player AFK. The default
        // of 5 gives 300000 ms.
        long idleMs = Math.max(1, section("playtime")
                .getLong("idle-minutes", 5)) * 60_000L;
        Long last = lastActive.get(player.getUniqueId());
        // A player with no recorded activity is treated as AFK.
        return last == null || System.currentTimeMillis() - last > idleMs;
    }

    // ===== playtime ==========================================================================

    /** Called once a minute; counts active minutes and pays out every configured interval. */
    void tickMinute() {
        ConfigurationSection cfg = section("playtime");
        if (!cfg.getBoolean("enabled", true)) {
            return;
        }
        int every = Math.max(1, cfg.getInt("every-minutes", 30));
        long amount = cfg.getLong("amount", 5);
        if (amount <= 0) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isAfk(player)) {
                continue;
            }
            // AFK minutes are skipped, not reset, so the count resumes where it stopped. With
            // every-minutes 30, the payout comes on the 30th active minute.
            int minutes = activeMinutes.merge(player.getUniqueId(), 1, Integer::sum);
            if (minutes < every) {
                continue;
            }
            // Reset before the multiplier check, so an interval that pays 0 is still used up.
            activeMinutes.put(player.getUniqueId(), 0);

            // Rounded to whole shards: 5 × 1.5 = 7.5 pays 8, while 5 × 0.05 = 0.25 pays 0 and is
            // skipped.
            long earned = Math.round(amount * multiplier(player));
            if (earned <= 0) {
                continue;
            }
            module.shardStore().add(player.getUniqueId(), earned);
            if (cfg.getBoolean("notify", true)) {
                module.msg(player, "shards-earned-playtime",
                        Text.ph("amount", earned), Text.ph("minutes", every));
                module.fx(player, "shards-earned");
            }
        }
    }

    // ===== pvp ===============================================================================

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Deaths without a player killer, and self-kills, never score.
        if (killer == null || killer.equals(victim)) {
            return;
        }
        ConfigurationSection cfg = section("kills");
        if (!cfg.getBoolean("enabled", true)) {
            return;
        }
        long amount = cfg.getLong("amount", 2);
        if (amount <= 0) {
            return;
        }
        // Alt-farming protection: kills from a shared IP score nothing.
        if (cfg.getBoolean("ignore-same-ip", true) && sameIp(killer, victim)) {
            return;
        }

        // A killer may only score on the same victim once per cooldown window.
        long now = System.currentTimeMillis();
        // A negative setting is clamped to 0, so every kill scores. The default of 10 is 600000
        // ms.
        long cooldown = Math.max(0, cfg.getLong("same-victim-cooldown-minutes", 10)) * 60_000L;
        String key = killer.getUniqueId() + ":" + victim.getUniqueId();
        Long last = lastKill.get(key);
        if (last != null && now - last < cooldown) {
            return;
        }
        lastKill.put(key, now);
        // Pruning removes only entries older than the current cooldown. If all entries are recent,
        // the map stays above 5000.
        if (lastKill.size() > 5000) {
            lastKill.values().removeIf(time -> now - time > cooldown);
        }

        long earned = Math.round(amount * multiplier(killer));
        if (earned <= 0) {
            return;
        }
        module.shardStore().add(killer.getUniqueId(), earned);
        module.msg(killer, "shards-earned-kill",
                Text.ph("amount", earned), Text.ph("player", victim.getName()));
        module.fx(killer, "shards-earned");
    }

    private static boolean sameIp(Player a, Player b) {
        InetSocketAddress ipA = a.getAddress();
        InetSocketAddress ipB = b.getAddress();
        // Only the IP is compared, not the port. If an address is unknown, the kill is not treated
        // as same-IP.
        return ipA != null && ipB != null && ipA.getAddress() != null
                && ipA.getAddress().equals(ipB.getAddress());
    }

    /**
     * The best {@code core.shards.multiplier.<n>} node a player holds, defaulting to 1.0.
     * The node value is the multiplier, so "core.shards.multiplier.1.5" means 1.5x earnings.
     */
    static double multiplier(Player player) {
        // Starts below zero so that a node of 0 can win and zero out earnings. Negative nodes
        // never beat it and leave the default of 1.0.
        double best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String perm = info.getPermission();
            // Only granted nodes count. Holding both 1.5 and 2 gives 2.0.
            if (!info.getValue() || !perm.startsWith(MULTIPLIER_PREFIX)) {
                continue;
            }
            try {
                best = Math.max(best, Double.parseDouble(perm.substring(MULTIPLIER_PREFIX.length())));
            } catch (NumberFormatException ignored) {
                // Not a number, not a multiplier node.
            }
        }
        return best < 0 ? 1.0d : best;
    }
}
