/*
 * Stores completed trades in the trade_log database table and reads them back one page at a time
 * for a player. record writes one row per trade with the time, both players' UUIDs and names,
 * base64 item data, readable summaries and the money and shard amounts. show runs an asynchronous
 * name query and sends the lines back on the server thread. createTable must run before either of
 * them; the module does this on enable.
 */
package com.norsaria.modules.trade;

import com.norsaria.compat.Compat;
import com.norsaria.modules.economy.Market;
import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A log of completed trades. Every trade is recorded to the database and can be read back per
 * player with {@code /trade logs <player> [page]}. Items are serialized to base64 so the
 * full contents survive; a short human summary is kept for display.
 */
final class TradeLog {

    private final TradeModule module;

    TradeLog(TradeModule module) {
        this.module = module;
    }

    /**
     * Both statements use IF NOT EXISTS, so running this on every enable leaves existing data and
     * the index untouched.
     */
    void createTable() {
        module.plugin().database().createTable(
                "CREATE TABLE IF NOT EXISTS trade_log ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "time INTEGER NOT NULL, "
                        + "player_a TEXT NOT NULL, name_a TEXT, "
                        + "player_b TEXT NOT NULL, name_b TEXT, "
                        + "items_a TEXT, items_b TEXT, "
                        + "summary_a TEXT, summary_b TEXT, "
                        + "money_a REAL NOT NULL DEFAULT 0, money_b REAL NOT NULL DEFAULT 0, "
                        + "shards_a INTEGER NOT NULL DEFAULT 0, shards_b INTEGER NOT NULL DEFAULT 0)");
        module.plugin().database().createTable(
                "CREATE INDEX IF NOT EXISTS trade_log_names ON trade_log (name_a, name_b)");
    }

    /** Records one completed trade: what each side put in, and the money/shards moved. */
    void record(Player a, Player b, List<ItemStack> fromA, List<ItemStack> fromB,
                double moneyA, double moneyB, long shardsA, long shardsB) {
        // Turning off log.enabled skips both the database insert and the console line.
        if (!module.config().getBoolean("log.enabled", true)) {
            return;
        }
        // Each summary is built once and used for both the stored row and the optional console
        // line.
        String summaryA = summary(module, fromA, moneyA, shardsA);
        String summaryB = summary(module, fromB, moneyB, shardsB);
        // The thirteen values follow the column list in order; time is epoch milliseconds, which
        // show turns back into a Date.
        module.plugin().database().update(
                "INSERT INTO trade_log (time, player_a, name_a, player_b, name_b, items_a, items_b, "
                        + "summary_a, summary_b, money_a, money_b, shards_a, shards_b) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                System.currentTimeMillis(), a.getUniqueId().toString(), a.getName(),
                b.getUniqueId().toString(), b.getName(),
                encode(fromA), encode(fromB), summaryA, summaryB, moneyA, moneyB, shardsA, shardsB);
        if (module.config().getBoolean("log.console", false)) {
            module.plugin().getLogger().info("[trade] " + a.getName() + " gave " + summaryA
                    + " | " + b.getName() + " gave " + summaryB);
        }
    }

    private static String encode(List<ItemStack> items) {
        // An empty side is stored as NULL instead of encoded data; non-empty lists are serialized
        // by Compat and base64-encoded to fit a TEXT column.
        return items.isEmpty() ? null : Base64.getEncoder().encodeToString(Compat.serializeItems(items));
    }

    /** A readable summary: item counts, then the formatted money, then the shard amount. */
    static String summary(TradeModule module, List<ItemStack> items, double money, long shards) {
        // Stacks are grouped by plain name in first-seen order, and their amounts are added
        // together: stacks of 64 and 32 with the same name become "96x" followed by that name.
        // Different items that share a plain name are merged.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ItemStack item : items) {
            counts.merge(Market.plainName(item), item.getAmount(), Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            sb.append(entry.getValue()).append("x ").append(entry.getKey());
        }
        // Zero or negative money and shard amounts are left out, and each part after the first is
        // separated by ", ".
        if (money > 0) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            sb.append(module.plugin().economy().format(money));
        }
        if (shards > 0) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            sb.append(Format.number(shards)).append(' ').append(module.raw("shards-word"));
        }
        // A side that gave nothing at all is shown with the configured nothing-word.
        return sb.isEmpty() ? module.raw("nothing-word") : sb.toString();
    }

    /**
     * Shows a paged list of trades involving a player. Names match case-insensitively;
     * the query runs asynchronously and the result is sent on the main thread.
     */
    void show(CommandSender sender, String name, int page) {
        // perPage is at least 1, so LIMIT and OFFSET stay valid. For example, page 3 with 8 per
        // page skips 16 rows and shows the 17th to 24th newest trades.
        int perPage = Math.max(1, module.config().getInt("log.per-page", 8));
        module.plugin().database().queryAsync(
                "SELECT time, name_a, name_b, summary_a, summary_b FROM trade_log "
                        + "WHERE LOWER(name_a) = LOWER(?) OR LOWER(name_b) = LOWER(?) "
                        + "ORDER BY time DESC LIMIT ? OFFSET ?",
                rs -> new Row(rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5)),
                name, name, perPage, (page - 1) * perPage)
                .thenAccept(rows -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    // If the module was disabled while the query ran, nothing is sent.
                    if (!module.isEnabled()) {
                        return;
                    }
                    // An empty result, including a page past the last one, gets the logs-empty
                    // message instead of a header.
                    if (rows.isEmpty()) {
                        module.msg(sender, "logs-empty", Text.ph("player", name), Text.ph("page", page));
                        return;
                    }
                    module.msg(sender, "logs-header", Text.ph("player", name), Text.ph("page", page));
                    SimpleDateFormat date;
                    // SimpleDateFormat throws IllegalArgumentException on an invalid pattern, so a
                    // bad log.date-format falls back to the default pattern. The formatter is
                    // local to this task, so it is not shared between threads.
                    try {
                        date = new SimpleDateFormat(
                                module.config().getString("log.date-format", "yyyy-MM-dd HH:mm"));
                    } catch (IllegalArgumentException e) {
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    }
                    for (Row row : rows) {
                        Text.sendPlain(sender, module.raw("logs-entry"),
                                Text.ph("date", date.format(new Date(row.time()))),
                                Text.ph("a", row.nameA()), Text.ph("b", row.nameB()),
                                Text.ph("given_a", row.summaryA()), Text.ph("given_b", row.summaryB()));
                    }
                }));
    }

    /**
     * Holds only the columns needed for display; item data and amounts are not read back.
     */
    private record Row(long time, String nameA, String nameB, String summaryA, String summaryB) {
    }
}
