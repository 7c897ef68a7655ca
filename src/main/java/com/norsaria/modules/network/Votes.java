package com.norsaria.modules.network;

import com.norsaria.database.Database;
import com.norsaria.text.Text;
import com.norsaria.user.User;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Vote rewards. With {@code vote.queue-offline} an unseen player's vote is parked in a
 * database row - keyed by UUID, so the award lands on the right account whatever they
 * renamed to - and applied on their next join.
 */
final class Votes implements Listener {

    /**
     * The running total is kept as a per-user string setting and read back through votes(User).
     */
    private static final String COUNT_SETTING = "network.votes";

    private final NetworkModule module;

    Votes(NetworkModule module) {
        this.module = module;
    }

    void init() {
        module.plugin().database().createTable(
                "CREATE TABLE IF NOT EXISTS network_vote_queue ("
                        + "uuid TEXT PRIMARY KEY, votes INTEGER NOT NULL DEFAULT 0)");
    }

    private boolean enabled() {
        return module.config().getBoolean("vote.enabled", true);
    }

    /** Lists the configured vote sites and the caller's vote total. */
    void list(CommandSender sender) {
        if (!enabled()) {
            module.error(sender, "vote-disabled");
            return;
        }
        ConfigurationSection sites = module.config().getConfigurationSection("vote.sites");
        if (sites == null || sites.getKeys(false).isEmpty()) {
            module.msg(sender, "vote-none");
            return;
        }

        // The console and other non-player senders have no account here, so their header shows a
        // total of 0.
        int votes = sender instanceof Player player
                ? votes(module.plugin().users().get(player)) : 0;
        Text.sendPlain(sender, module.raw("vote-header"), Text.ph("votes", votes));
        for (String key : sites.getKeys(false)) {
            ConfigurationSection site = sites.getConfigurationSection(key);
            if (site == null) {
                continue;
            }
            // The values sit inside quoted template arguments, so single quotes are
            // escaped in the URL and dropped from the name.
            String url = site.getString("url", "")
                    .replace("'", "%27");
            String name = site.getString("name", key)
                    .replace("'", "");
            Text.sendPlain(sender, NetworkModule.fill(
                    module.raw("vote-line"), "url", url, "name", name));
        }
        if (sender instanceof Player player) {
            module.fx(player, "vote-list");
        }
    }

    private static int votes(User user) {
        try {
            // A missing setting counts as 0; a stored value that is not a whole number also counts
            // as 0, so the listing still shows instead of failing.
            return Integer.parseInt(user.settingOr(COUNT_SETTING, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A vote arriving from outside the server. Delivers on the spot for an online
     * player, queues a UUID-keyed award for an offline one.
     */
    void award(CommandSender sender, String name, int count) {
        // Only an exact, currently online name delivers at once; any other name goes through the
        // offline path.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            deliver(online, count);
            module.msg(sender, "vote-awarded", Text.ph("player", online.getName()),
                    Text.ph("votes", count));
            return;
        }
        if (!module.config().getBoolean("vote.queue-offline", true)) {
            Text.send(sender,
                    module.plugin().getConfig().getString("messages.player-not-found"),
                    Text.ph("player", name));
            return;
        }
        // Resolve to the account before queueing, so a later rename does not lose the award.
        module.resolve(sender, name, (uuid, known) -> {
            // The player may have joined while the name was resolving, so hand the votes over
            // directly rather than parking them.
            Player now = Bukkit.getPlayer(uuid);
            if (now != null) {
                deliver(now, count);
                module.msg(sender, "vote-awarded", Text.ph("player", known),
                        Text.ph("votes", count));
                return;
            }
            // The upsert adds to any row already queued, so several offline votes pile up: 2
            // queued plus 3 more leaves 5.
            module.plugin().database().update(
                    "INSERT INTO network_vote_queue (uuid, votes) VALUES (?, ?) "
                            + "ON CONFLICT(uuid) DO UPDATE SET votes = votes + excluded.votes",
                    uuid.toString(), count);
            module.msg(sender, "vote-queued", Text.ph("player", known));
        });
    }

    /** The award itself: count, then run the reward ladder once per vote. */
    private void deliver(Player player, int count) {
        User user = module.plugin().users().get(player);
        // The total is written before the reward loop, and every pass of the loop hands the
        // rewards the same total string.
        user.setSetting(COUNT_SETTING, String.valueOf(votes(user) + count));
        ConfigurationSection rewards = module.config().getConfigurationSection("vote.rewards");
        // A count of zero or less runs no rewards, though the total is still shifted by it.
        for (int i = 0; i < count; i++) {
            Rewards.give(module, player, rewards, "votes", String.valueOf(votes(user)));
        }
        module.fx(player, "vote");
    }

    /** Drains any votes queued for a player when they next join. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String id = player.getUniqueId().toString();
        Database db = module.plugin().database();

        db.queryAsync("SELECT votes FROM network_vote_queue WHERE uuid = ?",
                rs -> rs.getInt(1), id).thenAccept(rows -> {
            // No row, or a row holding zero or less, means there is nothing to give.
            if (rows.isEmpty() || rows.get(0) <= 0) {
                return;
            }
            int votes = rows.get(0);
            // Delete before deliver: a crash then costs a once-only reward instead of
            // printing one every join.
            db.update("DELETE FROM network_vote_queue WHERE uuid = ?", id)
                    .thenAccept(deleted -> {
                        // Only the join whose DELETE actually removed the row delivers, so two
                        // overlapping joins cannot both award the same queued votes.
                        if (deleted <= 0) {
                            return;
                        }
                        // The delivery itself runs on the main server thread through the
                        // scheduler.
                        Bukkit.getScheduler().runTaskLater(module.plugin(), () -> {
                            // If the module was disabled in the meantime, the votes are also put
                            // back rather than lost.
                            if (player.isOnline() && module.isEnabled()) {
                                deliver(player, votes);
                                module.msg(player, "vote-queue-given",
                                        Text.ph("votes", votes));
                                return;
                            }
                            // Left again before delivery: put the votes back.
                            db.update("INSERT INTO network_vote_queue (uuid, votes) "
                                            + "VALUES (?, ?) ON CONFLICT(uuid) DO UPDATE "
                                            + "SET votes = votes + excluded.votes",
                                    id, votes);
                        }, 40L); // ~2s after the join, once the player is fully in.
                    });
        });
    }
}
