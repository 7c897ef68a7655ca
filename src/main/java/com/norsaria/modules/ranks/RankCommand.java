/*
 * Routes the ranks command's sub-commands and supplies their tab completions. Every action that
 * changes ranks first passes admin, which sends the configured no-permission message on failure.
 * Actions aimed at a player hand the name to module.resolve with a callback that does the work on
 * the resolved target. create builds a new Rank and edit copies an existing one before either is
 * passed to the RankEditor. info reads online players from the storage cache and queries offline
 * players asynchronously, then returns to the main thread to print.
 */
package com.norsaria.modules.ranks;

import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Command router for ranks: info, list, set (timed or permanent), remove, create, edit and delete. */
final class RankCommand {

    private final RanksModule module;
    private final RankEditor editor;

    RankCommand(RanksModule module, RankEditor editor) {
        this.module = module;
        this.editor = editor;
    }

    void execute(CommandSender sender, String label, String[] args) {
        // No arguments become "help", which like any unknown word falls through to the default
        // branch.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "info" -> info(sender, label, args);
            case "list" -> list(sender);
            case "set", "give", "add" -> {
                if (!admin(sender)) {
                    return;
                }
                this.set(sender, label, args);
            }
            case "remove", "reset" -> {
                if (!admin(sender)) {
                    return;
                }
                if (args.length < 2) {
                    this.module.msg(sender, "usage-remove", Text.ph("label", label));
                    return;
                }
                // resetRank runs only inside the callback, once resolve has found the target.
                this.module.resolve(sender, args[1], target -> this.module.resetRank(sender, target));
            }
            case "create", "edit" -> {
                if (!admin(sender)) {
                    return;
                }
                // The editor needs a Player, so the console gets the players-only message.
                if (!(sender instanceof Player player)) {
                    Text.send(sender, this.module.plugin().getConfig().getString("messages.players-only"));
                    return;
                }
                if (args.length < 2) {
                    this.module.msg(sender, sub.equals("create") ? "usage-create" : "usage-edit", Text.ph("label", label));
                    return;
                }
                String id = args[1].toLowerCase(Locale.ROOT);
                if (sub.equals("create")) {
                    this.create(player, id);
                } else {
                    this.edit(player, id);
                }
            }
            case "delete" -> {
                if (!admin(sender)) {
                    return;
                }
                if (args.length < 2) {
                    this.module.msg(sender, "usage-delete", Text.ph("label", label));
                    return;
                }
                String id = args[1].toLowerCase(Locale.ROOT);
                // The default rank is refused before deleteRank is tried, since show and create
                // rely on it.
                if (id.equals(this.module.defaultRankId())) {
                    this.module.msg(sender, "cannot-delete-default");
                } else if (this.module.deleteRank(id)) {
                    this.module.msg(sender, "rank-deleted", Text.ph("rank", id));
                } else {
                    this.module.msg(sender, "unknown-rank", Text.ph("rank", id));
                }
            }
            default -> this.help(sender, label);
        }
    }

    private void help(CommandSender sender, String label) {
        // The configured lines are copied into a new list so the admin lines can be appended.
        List<String> lines = new ArrayList<>(this.module.config().getStringList("messages.help"));
        if (sender.hasPermission("core.ranks.admin")) {
            lines.addAll(this.module.config().getStringList("messages.help-admin"));
        }
        for (String line : lines) {
            Text.sendPlain(sender, line, Text.ph("label", label));
        }
    }

    private boolean admin(CommandSender sender) {
        if (sender.hasPermission("core.ranks.admin")) {
            return true;
        }
        Text.send(sender, this.module.plugin().getConfig().getString("messages.no-permission"));
        return false;
    }

    private void set(CommandSender sender, String label, String[] args) {
        // Expected form is "set <player> <rank> [duration]", so args[1] is the player and args[2]
        // the rank.
        if (args.length < 3) {
            this.module.msg(sender, "usage-set", Text.ph("label", label));
            return;
        }
        Rank rank = this.module.rank(args[2]);
        if (rank == null) {
            this.module.msg(sender, "unknown-rank", Text.ph("rank", args[2]));
            return;
        }
        // Zero means permanent: a missing fourth argument, "perm" or "permanent" keeps it, while
        // "1d12h" parses to 129600 and a malformed value returns -1 and is rejected below.
        long seconds = 0;
        if (args.length >= 4 && !args[3].equalsIgnoreCase("perm") && !args[3].equalsIgnoreCase("permanent")) {
            seconds = Durations.parse(args[3]);
            if (seconds <= 0) {
                this.module.msg(sender, "invalid-duration", Text.ph("input", args[3]));
                return;
            }
        }
        // The lambda needs an effectively final copy of the duration.
        long duration = seconds;
        this.module.resolve(sender, args[1], target -> this.module.setRank(sender, target, rank, duration));
    }

    private void info(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            // With no target a player sees their own cached assignment; the console has no self
            // and gets the usage line.
            if (sender instanceof Player player) {
                this.show(sender, player.getName(), this.module.storage().cached(player.getUniqueId()));
            } else {
                this.module.msg(sender, "usage-info", Text.ph("label", label));
            }
            return;
        }
        // Without admin permission a player may only look up their own name, matched ignoring
        // case.
        if (!sender.hasPermission("core.ranks.admin")
                && !(sender instanceof Player p && p.getName().equalsIgnoreCase(args[1]))) {
            Text.send(sender, this.module.plugin().getConfig().getString("messages.no-permission"));
            return;
        }
        this.module.resolve(sender, args[1], target -> {
            if (Bukkit.getPlayer(target.uuid()) != null) {
                this.show(sender, target.name(), this.module.storage().cached(target.uuid()));
            } else {
                // The storage query runs off the main thread, and show is rescheduled onto the
                // main thread to send the result.
                Bukkit.getScheduler().runTaskAsynchronously(this.module.plugin(), () -> {
                    RankStorage.Assignment a = this.module.storage().query(target.uuid());
                    Bukkit.getScheduler().runTask(this.module.plugin(), () -> this.show(sender, target.name(), a));
                });
            }
        });
    }

    private void show(CommandSender sender, String name, RankStorage.Assignment assignment) {
        // An expired assignment shows its previous rank if one is stored, otherwise the default; a
        // missing assignment shows the default.
        String id = assignment == null || assignment.expired()
                ? (assignment != null && assignment.previous() != null ? assignment.previous() : this.module.defaultRankId())
                : assignment.rank();
        Rank rank = this.module.rank(id);
        // An id that is no longer defined falls back to the default rank.
        if (rank == null) {
            rank = this.module.rank(this.module.defaultRankId());
        }
        // Expiry is an epoch time in milliseconds; a value 90,000 ms ahead prints Format.time(90),
        // while zero, negative or expired values print the "permanent" text.
        String expires = assignment == null || assignment.expires() <= 0 || assignment.expired()
                ? this.module.raw("permanent")
                : Format.time((assignment.expires() - System.currentTimeMillis()) / 1000);
        for (String line : this.module.config().getStringList("messages.info")) {
            Text.sendPlain(sender, line,
                    Text.ph("player", name),
                    Text.phParsed("rank", rank.displayName()),
                    Text.ph("id", rank.id()),
                    Text.phParsed("prefix", rank.prefix().isEmpty() ? "<dark_gray>-" : rank.prefix()),
                    Text.ph("weight", rank.weight()),
                    Text.ph("expires", expires));
        }
    }

    private void list(CommandSender sender) {
        this.module.msg(sender, "list-header", Text.ph("count", this.module.sortedRanks().size()));
        for (Rank rank : this.module.sortedRanks()) {
            // An empty prefix is shown as a dark gray dash so the entry still has something in
            // that slot.
            Text.sendPlain(sender, this.module.raw("list-entry"),
                    Text.phParsed("prefix", rank.prefix().isEmpty() ? "<dark_gray>-" : rank.prefix()),
                    Text.phParsed("rank", rank.displayName()),
                    Text.ph("id", rank.id()),
                    Text.ph("weight", rank.weight()),
                    Text.ph("default", rank.id().equals(this.module.defaultRankId()) ? this.module.raw("default-marker") : ""));
        }
    }

    private void create(Player player, String id) {
        // The id is checked for format first and for clashes second, each failure playing the
        // configured error sound.
        if (!RanksModule.validId(id)) {
            this.module.msg(player, "invalid-id");
            Fx.sound(player, this.module.config().getString("sounds.error", "entity.villager.no"), 1f, 1f);
            return;
        }
        if (this.module.rank(id) != null) {
            this.module.msg(player, "rank-exists", Text.ph("rank", id));
            Fx.sound(player, this.module.config().getString("sounds.error", "entity.villager.no"), 1f, 1f);
            return;
        }
        // The new rank inherits the default rank, and rebuild generates prefix and name style from
        // the seeded fields, e.g. id "vip" gives "<gradient:#a855f7:#ec4899><b>VIP</b></gradient>
        // ".
        Rank rank = new Rank(id);
        rank.displayName = "<gradient:#a855f7:#ec4899>" + Format.pretty(id);
        rank.weight = this.module.config().getInt("editor.new-rank-weight", 10);
        rank.chatColor = "<white>";
        rank.text = id.toUpperCase(Locale.ROOT);
        rank.start = "#a855f7";
        rank.end = "#ec4899";
        rank.bold = true;
        rank.nameMode = Rank.NameMode.GRADIENT;
        rank.inherits.add(this.module.defaultRankId());
        rank.rebuild();
        this.module.msg(player, "editor-created", Text.ph("rank", id));
        this.editor.open(player, rank, true);
    }

    private void edit(Player player, String id) {
        Rank rank = this.module.rank(id);
        if (rank == null) {
            this.module.msg(player, "unknown-rank", Text.ph("rank", id));
            Fx.sound(player, this.module.config().getString("sounds.error", "entity.villager.no"), 1f, 1f);
            return;
        }
        // The editor gets a copy, so changes it makes leave the registered rank's object
        // untouched; create passes true here where edit passes false.
        this.editor.open(player, rank.copy(), false);
    }

    /**
     * args holds every word typed so far, including the partial one; the returned candidates are
     * not filtered by that partial word.
     */
    List<String> complete(CommandSender sender, String[] args) {
        boolean admin = sender.hasPermission("core.ranks.admin");
        List<String> ids = this.module.sortedRanks().stream().map(Rank::id).toList();
        if (args.length == 1) {
            List<String> out = new ArrayList<>(List.of("info", "list"));
            if (admin) {
                out.addAll(List.of("set", "remove", "create", "edit", "delete"));
            }
            return out;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            return switch (sub) {
                // Non-admins are offered only their own name, matching the rule info enforces.
                case "info" -> admin ? CoreCommand.players() : List.of(sender.getName());
                case "set", "give", "add", "remove", "reset" -> admin ? CoreCommand.players() : List.of();
                case "edit", "delete" -> admin ? ids : List.of();
                case "create" -> admin ? List.of("<id>") : List.of();
                default -> List.of();
            };
        }
        if (args.length == 3 && admin && List.of("set", "give", "add").contains(sub)) {
            return ids;
        }
        // The fourth argument of set is the duration, so a few common values and "perm" are
        // suggested.
        if (args.length == 4 && admin && List.of("set", "give", "add").contains(sub)) {
            return List.of("perm", "1h", "12h", "1d", "7d", "30d");
        }
        return List.of();
    }
}
