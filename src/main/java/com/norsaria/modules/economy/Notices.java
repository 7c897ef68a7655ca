package com.norsaria.modules.economy;

import com.norsaria.module.Module;
import com.norsaria.text.Text;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Stored notices for players, kept in a database table and delivered as chat
 * messages (then removed) when {@link #deliver} is called for the player.
 */
public final class Notices {

    /** One pending delivery: the message key plus its display placeholders. */
    private record Row(long id, String key, String item, String player, double amount, int count) {
    }

    private final Module module;
    private final String table;

    public Notices(Module module, String table) {
        this.module = module;
        this.table = table;
        // The table name is concatenated into SQL, so it must be a fixed identifier supplied by
        // code.
        module.plugin().database().createTable("CREATE TABLE IF NOT EXISTS " + table + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "owner TEXT NOT NULL, "
                + "mkey TEXT NOT NULL, "
                + "item TEXT, "
                + "player TEXT, "
                + "amount REAL DEFAULT 0, "
                + "count INTEGER DEFAULT 0, "
                + "created INTEGER)");
        // The owner index serves the per-player select and delete done on every delivery.
        module.plugin().database().createTable(
                "CREATE INDEX IF NOT EXISTS idx_" + table + "_owner ON " + table + "(owner)");
    }

    /** Queues a message for an owner. */
    public void add(UUID owner, String key, String item, String player,
                    double amount, int count) {
        module.plugin().database().update("INSERT INTO " + table
                        + " (owner, mkey, item, player, amount, count, created)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                owner.toString(), key, item == null ? "" : item,
                player == null ? "" : player, amount, count, System.currentTimeMillis());
    }

    /** Delivers and clears this player's queued notices (chat messages), then runs afterwards. */
    public void deliver(Player player, Runnable afterwards) {
        String owner = player.getUniqueId().toString();
        module.plugin().database().queryAsync("SELECT id, mkey, item, player, amount, count FROM "
                + table + " WHERE owner = ? ORDER BY id", rs -> new Row(
                rs.getLong(1), rs.getString(2), rs.getString(3),
                rs.getString(4), rs.getDouble(5), rs.getInt(6)), owner)
                .thenAccept(rows -> {
                    // With no queued rows, nothing is sent and the afterwards action does not run.
                    if (rows.isEmpty()) {
                        return;
                    }
                    // Player API calls belong on the main thread.
                    Bukkit.getScheduler().runTask(module.plugin(), () -> send(player, rows, afterwards));
                });
    }

    private void send(Player player, List<Row> rows, Runnable afterwards) {
        // If the player left or the module stopped, the rows stay queued for the next delivery,
        // and afterwards is not run.
        if (!player.isOnline() || !module.isEnabled()) {
            return;
        }
        // Clear the delivered window; anything queued after the snapshot survives.
        module.plugin().database().update("DELETE FROM " + table + " WHERE owner = ? AND id <= ?",
                player.getUniqueId().toString(), rows.get(rows.size() - 1).id());
        for (Row notice : rows) {
            // Every placeholder is always filled; the amount goes through the economy's currency
            // format.
            module.msg(player, notice.key(),
                    Text.ph("item", notice.item()),
                    Text.ph("player", notice.player()),
                    Text.ph("amount", module.plugin().economy().format(notice.amount())),
                    Text.ph("count", notice.count()));
        }
        if (afterwards != null) {
            afterwards.run();
        }
    }
}
