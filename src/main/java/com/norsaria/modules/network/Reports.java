/*
 * Stores player reports in a network_reports table and handles /report, /reports, /helpop and a
 * staff join notice. /report checks the reason and cooldown and resolves the target. It uses the
 * online player directly, or goes through module.resolve when offline reports are allowed. submit
 * then inserts the row, reads back the newest id for that reporter name and alerts staff holding
 * core.network.reports. /reports opens a paged menu of open or closed reports, or looks a report
 * up by id through find to teleport, close or reopen it. Database results are handed to the main
 * thread with runTask, and each callback first checks that the module is enabled and the player is
 * still online.
 */
package com.norsaria.modules.network;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Format;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/** In-game reports and the player HelpOp broadcast. */
final class Reports implements Listener {

    /**
     * One table row, with fields in the same order as COLUMNS; world, x, y and z are the
     * reporter's position when filing, and open is true only when status is exactly "open".
     */
    record Report(int id, String reporter, String targetUuid, String target, String reason,
                  String world, double x, double y, double z, long created, boolean open) {
    }

    /**
     * map reads these columns by position 1 to 11, so reordering this list shifts every field of
     * Report.
     */
    private static final String COLUMNS =
            "id, reporter_name, target_uuid, target_name, reason, world, x, y, z, created, status";
    private final NetworkModule module;
    /**
     * Report and HelpOp cooldowns are kept apart and keyed by player UUID, so using one command
     * does not block the other.
     */
    private final Cooldowns reportCooldowns = new Cooldowns();
    private final Cooldowns helpopCooldowns = new Cooldowns();

    Reports(NetworkModule module) {
        this.module = module;
    }

    void init() {
        var db = module.plugin().database();
        db.createTable("""
                CREATE TABLE IF NOT EXISTS network_reports (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    reporter_uuid TEXT, reporter_name TEXT,
                    target_uuid TEXT, target_name TEXT, reason TEXT,
                    world TEXT, x REAL, y REAL, z REAL,
                    created INTEGER, status TEXT DEFAULT 'open',
                    closed_by TEXT, closed_at INTEGER)""");
        // A value of zero or below turns the purge off. The L literal keeps the product in long
        // range: 30 days is 2,592,000,000 ms, which is more than int can hold.
        int days = module.config().getInt("reports.delete-closed-after-days", 30);
        if (days > 0) {
            // Open rows have a null closed_at, so the comparison never matches them; only closed
            // reports past the cutoff are deleted.
            db.update("DELETE FROM network_reports WHERE status = 'closed' AND closed_at < ?",
                    System.currentTimeMillis() - days * 86_400_000L);
        }
    }

    /**
     * Reads columns by index, so it depends on every query selecting COLUMNS in its declared
     * order; any status other than "open" maps to closed.
     */
    private static Report map(ResultSet rs) throws SQLException {
        return new Report(rs.getInt(1), rs.getString(2), rs.getString(3),
                rs.getString(4), rs.getString(5), rs.getString(6),
                rs.getDouble(7), rs.getDouble(8), rs.getDouble(9), rs.getLong(10),
                "open".equals(rs.getString(11)));
    }

    // --- /report ---

    void report(Player player, String[] args) {
        if (!module.config().getBoolean("reports.enabled", true)) {
            module.error(player, "reports-disabled");
            return;
        }
        if (args.length < 2) {
            module.error(player, "report-usage");
            return;
        }
        // The bypass only skips this check; submit still records a cooldown for the player.
        if (!player.hasPermission("core.report.bypass-cooldown")) {
            long left = reportCooldowns.remaining(player.getUniqueId());
            if (left > 0) {
                module.error(player, "report-cooldown", Text.ph("time", Format.time(left)));
                return;
            }
        }
        // args[0] is the target name and the remaining words form the reason.
        String reason =
                String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        int min = module.config().getInt("reports.min-reason-length", 3);
        if (reason.length() < min) {
            module.error(player, "report-reason-short", Text.ph("min", min));
            return;
        }
        // max is raised to at least min, so truncation can never produce a reason shorter than the
        // minimum; with min 3 and a configured max of 2, max becomes 3.
        int max = Math.max(min, module.config().getInt("reports.max-reason-length", 120));
        if (reason.length() > max) {
            // An overlong reason is cut to max characters rather than rejected.
            reason = reason.substring(0, max);
        }
        String finalReason = reason;

        // An exact-name match among online players skips the slower offline lookup.
        Player online = Bukkit.getPlayerExact(args[0]);
        if (online != null) {
            submit(player, online.getUniqueId(), online.getName(), finalReason);
            return;
        }
        if (!module.config().getBoolean("reports.allow-offline", true)) {
            module.error(player, "report-not-found", Text.ph("player", args[0]));
            return;
        }
        // The cooldown is set before the asynchronous lookup, so repeating the command while it is
        // pending is refused; submit sets it again, or clears it on a self-report.
        reportCooldowns.set(player.getUniqueId(),
                module.config().getLong("reports.cooldown-seconds", 120));
        // The report is filed only if the reporter is still online when the name resolves.
        module.resolve(player, args[0], (uuid, name) -> {
            if (player.isOnline()) {
                submit(player, uuid, name, finalReason);
            }
        });
    }

    private void submit(Player player, UUID target, String targetName, String reason) {
        // Self-reports are caught by UUID, so they are detected under either lookup path; the
        // cooldown is cleared so the mistake costs nothing.
        if (target.equals(player.getUniqueId())) {
            reportCooldowns.clear(player.getUniqueId());
            module.error(player, "report-self");
            return;
        }
        reportCooldowns.set(player.getUniqueId(),
                module.config().getLong("reports.cooldown-seconds", 120));
        // The reporter's own position is stored, and teleport falls back to it when the target is
        // offline.
        var at = player.getLocation();
        String reporter = player.getName();
        var db = module.plugin().database();
        // After the insert, the highest id filed under this reporter name is taken as the new
        // report's id for the staff alert and the log.
        db.update("""
                INSERT INTO network_reports (reporter_uuid, reporter_name, target_uuid,
                target_name, reason, world, x, y, z, created, status)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'open')""",
                        player.getUniqueId().toString(), reporter, target.toString(), targetName,
                        reason, at.getWorld().getName(), at.getX(), at.getY(), at.getZ(),
                        System.currentTimeMillis())
                .thenCompose(rows -> db.queryAsync(
                        "SELECT MAX(id) FROM network_reports WHERE reporter_name = ?",
                        rs -> rs.getInt(1), reporter))
                .thenAccept(ids -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    // The callback runs later on the main thread, so it does nothing if the module
                    // was disabled in the meantime.
                    if (!module.isEnabled()) {
                        return;
                    }
                    // Falls back to 0 when the id query returned no row.
                    int id = ids.isEmpty() ? 0 : ids.get(0);
                    if (player.isOnline()) {
                        module.msg(player, "report-sent", Text.ph("target", targetName));
                        module.fx(player, "report");
                    }
                    // id, target and reporter are written into the template text once. The reason
                    // goes in as a separate placeholder for each send.
                    String raw = NetworkModule.fill(module.raw("report-staff"),
                            "id", String.valueOf(id), "target", targetName, "reporter", reporter);
                    for (Player staff : Bukkit.getOnlinePlayers()) {
                        if (!staff.hasPermission("core.network.reports")) {
                            continue;
                        }
                        Text.send(staff, raw, Text.ph("reason", reason));
                        module.fx(staff, "report-staff");
                    }
                    // The log entry is written even when no staff member is online.
                    module.plugin().getLogger().info(
                            "[Report #" + id + "] " + reporter + " -> " + targetName + ": " + reason);
                }));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The notice needs reports enabled, the join notice enabled and the reports permission on
        // the joining player.
        if (!module.config().getBoolean("reports.enabled", true)
                || !module.config().getBoolean("reports.notify-staff-on-join", true)
                || !player.hasPermission("core.network.reports")) {
            return;
        }
        // Counts every open report. The reply is delayed by 40 ticks, about two seconds at the
        // normal 20 ticks per second.
        module.plugin().database()
                .queryAsync("SELECT COUNT(*) FROM network_reports WHERE status = 'open'",
                        rs -> rs.getInt(1))
                .thenAccept(rows -> Bukkit.getScheduler().runTaskLater(module.plugin(), () -> {
                    int count = rows.isEmpty() ? 0 : rows.get(0);
                    // Nothing is shown when there are no open reports, or when the player has left
                    // during the delay.
                    if (count > 0 && module.isEnabled() && player.isOnline()) {
                        module.msg(player, "report-staff-join", Text.ph("count", count));
                        module.fx(player, "report-staff");
                    }
                }, 40L));
    }

    // --- /reports ---

    void command(Player player, String[] args) {
        if (!module.config().getBoolean("reports.enabled", true)) {
            module.error(player, "reports-disabled");
            return;
        }
        // With no arguments, the menu opens on open reports.
        if (args.length == 0) {
            openMenu(player, true);
            return;
        }
        if (args.length < 2) {
            module.error(player, "reports-usage");
            return;
        }
        // A leading hash is accepted, so "#12" and "12" both give 12. A negative result means the
        // number was rejected and nothing more is done here.
        int id = module.number(player, args[1].replace("#", ""), 1, Integer.MAX_VALUE);
        if (id < 0) {
            return;
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale, which matters for
        // locales with special case rules such as Turkish.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "tp" -> find(player, id, report -> teleport(player, report));
            case "close" -> find(player, id, report -> setOpen(player, report, false, null));
            case "reopen" -> find(player, id, report -> setOpen(player, report, true, null));
            default -> module.error(player, "reports-usage");
        }
    }

    /**
     * Loads one report by id and hands it to then on the main thread. An unknown id sends
     * report-unknown, and then is not called.
     */
    private void find(Player player, int id, Consumer<Report> then) {
        module.plugin().database()
                .queryAsync("SELECT " + COLUMNS + " FROM network_reports WHERE id = ?",
                        Reports::map, id)
                .thenAccept(rows -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    if (!module.isEnabled() || !player.isOnline()) {
                        return;
                    }
                    if (rows.isEmpty()) {
                        module.error(player, "report-unknown", Text.ph("id", id));
                    } else {
                        then.accept(rows.get(0));
                    }
                }));
    }

    /**
     * If the target is online, staff go to the target's current location. Otherwise they go to the
     * reporter's stored position at filing time.
     */
    private void teleport(Player staff, Report report) {
        // A null target UUID skips the online lookup and falls through to the stored location.
        Player target = report.targetUuid() == null ? null
                : Bukkit.getPlayer(UUID.fromString(report.targetUuid()));
        if (target != null) {
            module.plugin().teleports().teleport(staff, target.getLocation());
            return;
        }
        // The world is looked up by its stored name, so a world that is no longer loaded ends the
        // teleport with an error.
        World world = Bukkit.getWorld(report.world());
        if (world == null) {
            module.error(staff, "report-world-missing");
            return;
        }
        module.msg(staff, "report-teleport-offline", Text.ph("target", report.target()));
        module.plugin().teleports()
                .teleport(staff, new Location(world, report.x(), report.y(), report.z()));
    }

    /**
     * Closing records who closed the report and when, which the retention purge in init relies on.
     * Reopening nulls both, so the row is no longer eligible for deletion.
     */
    private void setOpen(Player staff, Report report, boolean open, Runnable after) {
        module.plugin().database().update(
                "UPDATE network_reports SET status = ?, closed_by = ?, closed_at = ? WHERE id = ?",
                open ? "open" : "closed", open ? null : staff.getName(),
                open ? null : System.currentTimeMillis(), report.id());
        // Feedback is sent right after the update is issued, without waiting for it to finish.
        module.msg(staff, open ? "report-reopened" : "report-closed", Text.ph("id", report.id()));
        module.fx(staff, "click");
        // after is used by the menu to reopen itself on the same view.
        if (after != null) {
            after.run();
        }
    }

    /**
     * Shows at most the 500 newest reports with the requested status, newest first.
     */
    private void openMenu(Player player, boolean openReports) {
        module.plugin().database()
                .queryAsync("SELECT " + COLUMNS + " FROM network_reports WHERE status = ? "
                                + "ORDER BY id DESC LIMIT 500",
                        Reports::map, openReports ? "open" : "closed")
                .thenAccept(rows -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    if (!module.isEnabled() || !player.isOnline()) {
                        return;
                    }
                    // A missing section is created empty so every getString default below applies.
                    var cfg = module.config().getConfigurationSection("gui.reports");
                    if (cfg == null) {
                        cfg = module.config().createSection("gui.reports");
                    }
                    var finalCfg = cfg;
                    String title = openReports ? finalCfg.getString("title", "Reports")
                            : finalCfg.getString("title-closed", "Closed Reports");
                    new PagedGui<Report>(player, title, rows,
                            report -> icon(finalCfg, report),
                            (report, click) -> {
                                // A right or shift-right click flips the report's status and
                                // reloads the same view. Any other click closes the inventory and
                                // teleports.
                                if (click.getClick() == ClickType.RIGHT
                                        || click.getClick() == ClickType.SHIFT_RIGHT) {
                                    setOpen(player, report, !report.open(),
                                            () -> openMenu(player, openReports));
                                } else {
                                    player.closeInventory();
                                    teleport(player, report);
                                }
                            })
                            .decorate(gui -> {
                                var toggle = finalCfg.getConfigurationSection(
                                        openReports ? "toggle-closed" : "toggle-open");
                                // Slot 4 switches between the open and closed views by reopening
                                // the menu with the flag inverted.
                                gui.set(4, ItemBuilder.fromConfig(toggle).build(), e -> {
                                    module.fx(player, "click");
                                    openMenu(player, !openReports);
                                });
                            })
                            .open();
                    module.fx(player, "open");
                }));
    }

    private ItemStack icon(ConfigurationSection gui, Report report) {
        // The target counts as online only when a UUID is stored and that player is currently on
        // this server.
        boolean online = report.targetUuid() != null
                && Bukkit.getPlayer(UUID.fromString(report.targetUuid())) != null;
        // "ago" is whole seconds since filing; a report created 90,000 ms ago shows
        // Format.time(90). Coordinates are cast to int, which truncates toward zero, so -3.7 shows
        // as -3.
        return ItemBuilder.fromConfig(gui.getConfigurationSection("report"),
                        Text.ph("id", report.id()), Text.ph("target", report.target()),
                        Text.ph("reporter", report.reporter()), Text.ph("reason", report.reason()),
                        Text.ph("ago", Format.time(
                                (System.currentTimeMillis() - report.created()) / 1000)),
                        Text.ph("world", report.world()),
                        Text.ph("x", (int) report.x()), Text.ph("y", (int) report.y()),
                        Text.ph("z", (int) report.z()),
                        Text.phParsed("online", online ? "<green>yes" : "<red>no"),
                        Text.ph("action", report.open() ? "close" : "reopen"))
                .build();
    }

    // --- /helpop ---

    void helpop(Player player, String[] args) {
        // Unlike /report, there is no cooldown bypass permission here.
        if (!module.config().getBoolean("helpop.enabled", true)) {
            module.error(player, "helpop-disabled");
            return;
        }
        if (args.length == 0) {
            module.error(player, "helpop-usage");
            return;
        }
        long left = helpopCooldowns.remaining(player.getUniqueId());
        if (left > 0) {
            module.error(player, "helpop-cooldown", Text.ph("time", Format.time(left)));
            return;
        }
        // The cooldown starts before the broadcast, even when no staff member receives it.
        helpopCooldowns.set(player.getUniqueId(),
                module.config().getLong("helpop.cooldown-seconds", 30));
        // Every argument is part of the message; there is no target word.
        String message = String.join(" ", args);
        String raw = NetworkModule.fill(module.raw("helpop-staff"), "player", player.getName());
        int count = 0;
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (!staff.hasPermission("core.network.helpop")) {
                continue;
            }
            Text.send(staff, raw, Text.ph("message", message));
            module.fx(staff, "helpop-staff");
            // A sender with the HelpOp permission sees their own broadcast but is not counted. So
            // a staff member alone online gets helpop-no-staff.
            if (!staff.equals(player)) {
                count++;
            }
        }
        module.plugin().getLogger().info("[HelpOp] " + player.getName() + ": " + message);
        if (count == 0) {
            module.msg(player, "helpop-no-staff");
        } else {
            module.msg(player, "helpop-sent", Text.ph("count", count));
        }
        module.fx(player, "report");
    }
}
