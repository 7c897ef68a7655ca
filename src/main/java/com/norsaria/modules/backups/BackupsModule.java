/*
 * Runs the backups feature: on enable it registers permissions, storage, menus, the restorer, a
 * listener, the periodic and pruning timers, and two commands. Every capture path goes through
 * snapshot, which applies trigger toggles, ignored worlds and the empty and unchanged skips to
 * automatic causes, then hands the result to storage either asynchronously or blocking. lastHash
 * is shared by snapshot and forget and is cleared on both enable and disable. onDisable closes
 * open menus first, then takes blocking shutdown snapshots of everyone still online.
 */
package com.norsaria.modules.backups;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.module.Module;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

/**
 * Automatic inventory snapshots (periodic, on shutdown and other triggers) with a staff GUI to
 * browse, inspect and restore them. The target of a restore lookup may be offline.
 */
public final class BackupsModule extends Module {

    /**
     * Registered in onEnable with an OP default and as a child of core.admin.
     */
    static final String PERM_ADMIN = "core.backups.admin";
    static final String PERM_COPY = "core.backups.copy";

    private BackupStorage storage;
    private BackupMenus menus;
    private Restorer restorer;

    /** The most recent snapshot hash per player — backs the {@code skip-unchanged} dedup. */
    private final Map<UUID, Integer> lastHash = new ConcurrentHashMap<>();

    public BackupsModule(NorsaRia plugin) {
        super(plugin, "backups");
    }

    @Override public String displayName() { return "Inventory Backups"; }
    @Override public String description() { return "Automatic inventory snapshots and a staff restore GUI"; }
    @Override public Material icon() { return Material.CHEST_MINECART; }

    @Override
    protected void onEnable() {
        permission(PERM_ADMIN);
        permission(PERM_COPY);

        // Tables are created before the timers and commands that query them are registered.
        storage = new BackupStorage(this);
        storage.init();
        menus = new BackupMenus(this);
        restorer = new Restorer(this);
        // Cleared so a re-enable does not compare new captures with hashes from the previous run.
        lastHash.clear();

        listen(new BackupListener(this));

        int minutes = config().getInt("periodic.minutes", 10);
        if (config().getBoolean("triggers.periodic", true) && minutes > 0) {
            // At 20 ticks per second, 10 minutes is 12,000 ticks; the long literal keeps the
            // multiplication in long.
            long period = minutes * 60L * 20L;
            // The delay equals the period, so the first periodic snapshot comes one full period
            // after enable, not at enable.
            timer(this::periodic, period, period);
        }

        // Age-based pruning runs once at enable, then hourly (72 000 ticks = 1 hour).
        storage.pruneOlderThan(config().getInt("max-age-days", 30));
        // Reads max-age-days again on each run, so the value current at that moment is the one
        // applied.
        timer(() -> storage.pruneOlderThan(config().getInt("max-age-days", 30)), 72_000L, 72_000L);

        command("restoreinv")
                .aliases("invrestore", "restoreinventory", "inventoryrestore")
                .permission(PERM_ADMIN)
                .playerOnly()
                .description("Browse and restore inventory backups")
                .executor(this::restoreCommand)
                .completer((sender, args) -> {
                    // The first argument completes to player names and the second to cause keys.
                    if (args.length == 1) return CoreCommand.players();
                    return causes(args);
                })
                .register();

        command("backup")
                .aliases("invbackup", "backupinv")
                .permission(PERM_ADMIN)
                .description("Take an inventory backup")
                .executor(this::backupCommand)
                .completer((sender, args) -> {
                    if (args.length != 1) return List.of();
                    List<String> options = new ArrayList<>(CoreCommand.players());
                    // "*" is offered for snapshotting every online player.
                    options.add("*");
                    return options;
                })
                .register();
    }

    /** Registers a permission unless it already exists. */
    private static void permission(String name) {
        // Skips registration when the node already exists, for example after a re-enable, because
        // Bukkit's addPermission rejects duplicates.
        if (Bukkit.getPluginManager().getPermission(name) != null) return;
        Permission permission = new Permission(name, PermissionDefault.OP);
        Bukkit.getPluginManager().addPermission(permission);
        // Parent link so that holding core.admin also grants this node.
        permission.addParent("core.admin", true);
    }

    /** Tab-completions for a cause/filter argument: every cause key plus {@code all}. */
    private static List<String> causes(String[] args) {
        // Only the second argument is a cause, so every other position gets no suggestions.
        if (args.length != 2) return List.of();
        List<String> keys = new ArrayList<>(Arrays.stream(Snapshot.Cause.values())
                .map(Snapshot.Cause::key).toList());
        keys.add("all");
        return keys;
    }

    @Override
    protected void onDisable() {
        // Menus are closed before the shutdown snapshots are taken.
        if (menus != null) menus.closeAll();
        // Snapshot everyone still online, synchronously, before shutting down.
        if (storage != null && config().getBoolean("triggers.shutdown", true)) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // sync is true so the rows are written before the plugin stops; SHUTDOWN is still
                // an automatic cause, so the empty and unchanged skips still apply.
                snapshot(player, Snapshot.Cause.SHUTDOWN, null, null, true);
            }
        }
        lastHash.clear();
    }

    // ---- commands ---------------------------------------------------------------------

    /** {@code /restoreinv <player> [cause]} — opens the backup browser for an online or offline player. */
    private void restoreCommand(CommandSender sender, String label, String[] args) {
        // The playerOnly registration means this cast only ever sees a Player.
        Player staff = (Player) sender;   // playerOnly
        if (args.length < 1) {
            msg(sender, "usage-restore", Text.ph("label", label));
            menus.sound(staff, "error");
            return;
        }
        // With no second argument the filter is null; otherwise it is whatever Cause.parse returns
        // for the text.
        Snapshot.Cause filter = args.length > 1 ? Snapshot.Cause.parse(args[1]) : null;
        String name = args[0];

        // An online target needs no uuid lookup.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            menus.openList(staff, online.getUniqueId(), online.getName(), filter, 0);
            return;
        }

        // The name-to-UUID lookup runs off the main thread, and the result is passed back through
        // runTask because the menu and Bukkit calls that follow run on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UUID uuid = plugin.users().findUuid(name);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The lookup can take a while, so the module may have been disabled, or the staff
                // member may have left, in the meantime.
                if (!isEnabled() || !staff.isOnline()) return;
                if (uuid == null) {
                    Text.send(staff, plugin.getConfig().getString("messages.player-not-found"), Text.ph("player", name));
                    menus.sound(staff, "error");
                    return;
                }
                OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
                // getName can be null for a player the server has never seen, so the name that was
                // typed is shown instead.
                menus.openList(staff, uuid, offline.getName() == null ? name : offline.getName(), filter, 0);
            });
        });
    }

    /** {@code /backup <player|*> [note]} — snapshot one online player, or {@code *} for everyone. */
    private void backupCommand(CommandSender sender, String label, String[] args) {
        if (args.length < 1) {
            msg(sender, "usage-backup", Text.ph("label", label));
            if (sender instanceof Player p) menus.sound(p, "error");
            return;
        }
        String note = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
        // The note is cut to its first 100 characters.
        if (note != null && note.length() > 100) note = note.substring(0, 100);
        if (args[0].equals("*") || args[0].equalsIgnoreCase("all")) {
            // Counts the players handed to snapshot, not rows that were confirmed written.
            int count = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                snapshot(player, Snapshot.Cause.MANUAL, note, sender.getName(), false);
                count++;
            }
            msg(sender, "backup-all", Text.ph("count", count));
            if (sender instanceof Player p) menus.sound(p, "success");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            msg(sender, "target-offline", Text.ph("player", args[0]));
            if (sender instanceof Player p) menus.sound(p, "error");
            return;
        }
        // The future can complete off the main thread, so the reply is scheduled back onto it; a
        // capture exception shows up here as 0 rows and gives the failure message.
        CompletableFuture<Integer> future = snapshot(target, Snapshot.Cause.MANUAL, note, sender.getName(), false);
        future.thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (rows > 0) {
                msg(sender, "backup-done", Text.ph("player", target.getName()));
                if (sender instanceof Player p) menus.sound(p, "success");
            } else {
                msg(sender, "backup-failed", Text.ph("player", target.getName()));
                if (sender instanceof Player p) menus.sound(p, "error");
            }
        }));
    }

    // ---- capture ----------------------------------------------------------------------

    /** One periodic tick — snapshots every online player with the PERIODIC cause. */
    private void periodic() {
        // Each player goes through snapshot's trigger, world and skip checks on its own.
        for (Player player : Bukkit.getOnlinePlayers()) {
            snapshot(player, Snapshot.Cause.PERIODIC, null, null, false);
        }
    }

    /** Captures a player's inventory and persists it, subject to triggers, empty/unchanged skips and retention. */
    CompletableFuture<Integer> snapshot(Player player, Snapshot.Cause cause, String detail,
                                        String createdBy, boolean sync) {
        // MANUAL and PRE_RESTORE bypass the trigger toggles, the ignored worlds and both skips.
        boolean automatic = cause != Snapshot.Cause.MANUAL && cause != Snapshot.Cause.PRE_RESTORE;
        if (automatic) {
            // A missing triggers.<key> entry counts as enabled.
            if (!config().getBoolean("triggers." + cause.key(), true)) return CompletableFuture.completedFuture(0);
            if (worldIgnored(player.getWorld().getName())) return CompletableFuture.completedFuture(0);
        }
        Snapshot.Captured captured;
        try {
            captured = Snapshot.capture(player, cause, config().getBoolean("ender-chest", true), detail, createdBy);
        } catch (Exception e) {
            plugin.getLogger().warning("[backups] Could not snapshot " + player.getName() + ": " + e.getMessage());
            return CompletableFuture.completedFuture(0);
        }
        if (automatic) {
            // A snapshot counts as empty only when both the item count and the total XP are zero.
            if (config().getBoolean("skip-empty", true) && captured.itemCount() == 0 && captured.xpTotal() == 0) {
                return CompletableFuture.completedFuture(0);
            }
            Integer last = lastHash.get(player.getUniqueId());
            // Dedup applies only to causes listed in skip-unchanged; if that list is absent it is
            // empty, so nothing is skipped.
            if (last != null && last == captured.hash()
                    && config().getStringList("skip-unchanged").contains(cause.key())) {
                return CompletableFuture.completedFuture(0);
            }
        }
        // Manual captures update the hash too, so an unchanged periodic capture right after a
        // manual backup is skipped when periodic is listed. The hash is stored before the insert
        // completes.
        lastHash.put(player.getUniqueId(), captured.hash());
        // Retention is set per cause, defaults to 10 rows, and is never below 1.
        int keep = Math.max(1, config().getInt("keep." + cause.key(), 10));
        if (sync) {
            storage.insertSync(captured, keep);
            // Always reports 1 once insertSync returns; its result is not checked.
            return CompletableFuture.completedFuture(1);
        }
        return storage.insert(captured, keep);
    }

    /** Whether {@code world} matches any {@code ignore-worlds} pattern (trailing {@code *} = prefix). */
    private boolean worldIgnored(String world) {
        String lower = world.toLowerCase(Locale.ROOT);
        for (String pattern : config().getStringList("ignore-worlds")) {
            String p = pattern.toLowerCase(Locale.ROOT);
            // Case-insensitive: the pattern "Event_*" matches the world "event_arena" by prefix,
            // and a pattern without a trailing star must match the whole name.
            if (p.endsWith("*") ? lower.startsWith(p.substring(0, p.length() - 1)) : p.equals(lower)) {
                return true;
            }
        }
        return false;
    }

    /** Drops a player's dedup hash. */
    void forget(UUID uuid) {
        // With the hash gone, the next automatic capture for this player is never skipped as
        // unchanged.
        lastHash.remove(uuid);
    }

    /**
     * These accessors return null until onEnable has run.
     */
    BackupStorage storage() { return storage; }

    BackupMenus menus() { return menus; }

    Restorer restorer() { return restorer; }
}
