/*
 * Runs `/pwarp` and builds its tab suggestions. `execute` handles `admin` and `help` before the
 * players-only check, so the console can use them; every other subcommand needs a Player. Some
 * subcommands act through the module. The listing and search subcommands change the player's menu
 * view in place and then reopen the browser. `find` sends its own not-found message, so callers
 * stop silently on null. `complete` filters suggestions by the admin permission and by warp lock
 * and ownership.
 */
package com.norsaria.modules.pwarps;

import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles {@code /pwarp} and its tab completion: player subcommands on own
 * warps, and {@code /pwarp admin ...} for holders of {@code core.pwarps.admin}.
 */
final class PwarpCommand {

    private final PlayerWarpsModule module;

    PwarpCommand(PlayerWarpsModule module) {
        this.module = module;
    }

    void execute(CommandSender sender, String label, String[] args) {
        Player player = sender instanceof Player p ? p : null;
        if (args.length == 0) {
            // With no arguments, the console gets the help text and a player gets the browser.
            if (player == null) module.msg(sender, "help", Text.ph("label", label));
            else module.menu().browse(player, true);
            return;
        }
        // Lowercasing with Locale.ROOT keeps subcommand matching the same under any server default
        // locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("admin")) { admin(sender, label, args); return; }
        if (sub.equals("help")) { module.msg(sender, "help", Text.ph("label", label)); return; }
        if (player == null) { module.msg(sender, "players-only"); return; }

        switch (sub) {
            case "set", "create" -> {
                if (args.length < 2) { module.fail(player, "usage-set", Text.ph("label", label)); return; }
                module.create(player, args[1]);
            }
            case "delete", "del", "remove" -> {
                // ownWarp has already sent the usage, not-found or not-yours message, so null only
                // means stop here.
                PlayerWarp warp = ownWarp(player, label, args, "usage-delete");
                // Player deletion goes through a confirmation menu, while admin delete calls
                // module.delete directly.
                if (warp != null) module.menu().confirmDelete(player, warp, false);
            }
            case "edit" -> {
                PlayerWarp warp = ownWarp(player, label, args, "usage-edit");
                if (warp != null) module.menu().edit(player, warp);
            }
            case "mine", "my", "list" -> {
                // view returns the player's own view object, which is changed in place. The page
                // goes back to 0 so a shorter filtered list does not open on a page past its end.
                PwarpsMenu.View view = module.menu().view(player);
                view.mine = true;
                view.page = 0;
                module.menu().browse(player, false);
            }
            case "search" -> {
                if (args.length < 2) { module.fail(player, "usage-search", Text.ph("label", label)); return; }
                PwarpsMenu.View view = module.menu().view(player);
                // Every argument after the subcommand is joined, so `/pwarp search red barn`
                // searches for "red barn".
                view.search = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                view.page = 0;
                module.menu().browse(player, false);
            }
            case "rate" -> rate(player, label, args);
            case "info" -> {
                if (args.length < 2) { module.fail(player, "usage-info", Text.ph("label", label)); return; }
                PlayerWarp warp = find(player, args[1]);
                if (warp != null) info(player, warp);
            }
            default -> {
                // `/pwarp <warp name>`.
                PlayerWarp warp = find(player, args[0]);
                if (warp != null) module.teleport(player, warp, false);
            }
        }
    }

    // ---- rating ----------------------------------------------------------------

    private void rate(Player player, String label, String[] args) {
        if (args.length < 2) { module.fail(player, "usage-rate", Text.ph("label", label)); return; }
        PlayerWarp warp = find(player, args[1]);
        if (warp == null) return;
        // With only a warp name, the rating menu opens; with a third argument, the parsed number
        // goes to module.rate unchanged.
        if (args.length < 3) { module.menu().rate(player, warp); return; }
        int stars;
        try {
            // Input such as "five" or "4.5" fails to parse and gets the invalid-stars message.
            stars = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            module.fail(player, "invalid-stars");
            return;
        }
        module.rate(player, warp, stars);
    }

    // ---- read-only ---------------------------------------------------------------

    private void info(Player player, PlayerWarp warp) {
        // The rating uses Locale.US with one decimal, so an average of 3.666… shows as "3.7" with
        // a dot. A fee of zero or less shows the fee-free text. The age is milliseconds divided by
        // 1000, so 90,000 ms becomes 90 seconds for Format.time.
        module.msg(player, "info",
                Text.ph("warp", warp.name()),
                Text.ph("owner", warp.ownerName()),
                Text.phParsed("category", module.categoryName(warp.category())),
                Text.ph("visits", warp.visits()),
                Text.ph("rating", String.format(Locale.US, "%.1f", warp.averageRating())),
                Text.ph("ratings", warp.ratings().size()),
                Text.ph("fee", warp.fee() > 0 ? module.plugin().economy().format(warp.fee()) : module.raw("fee-free")),
                Text.ph("world", warp.worldName()),
                Text.ph("age", Format.time((System.currentTimeMillis() - warp.created()) / 1000L)));
    }

    // ---- admin layer ---------------------------------------------------------------

    private void admin(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("core.pwarps.admin")) {
            // The no-permission text comes from the plugin's main config, not from this module's
            // messages.
            Text.send(sender, module.plugin().getConfig().getString("messages.no-permission"));
            return;
        }
        // Every admin action needs a third argument, either a warp or a player name, so `/pwarp
        // admin list` alone gets the usage message.
        if (args.length < 3) {
            module.fail(sender, "usage-admin", Text.ph("label", label));
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "delete", "del", "remove" -> {
                PlayerWarp warp = find(sender, args[2]);
                if (warp != null) module.delete(sender, warp, true);
            }
            case "tp", "teleport" -> {
                // Only tp needs a Player, since it moves the sender; delete and list also work
                // from the console.
                if (!(sender instanceof Player player)) {
                    module.msg(sender, "players-only");
                    return;
                }
                PlayerWarp warp = find(sender, args[2]);
                if (warp != null) module.teleport(player, warp, true);
            }
            case "list" -> list(sender, args[2]);
            default -> module.fail(sender, "usage-admin", Text.ph("label", label));
        }
    }

    private void list(CommandSender sender, String ownerName) {
        List<PlayerWarp> warps = new ArrayList<>();
        for (PlayerWarp warp : module.storage().all()) {
            // Matching uses the stored owner name, ignoring case, not the owner's UUID.
            if (warp.ownerName().equalsIgnoreCase(ownerName)) warps.add(warp);
        }
        if (warps.isEmpty()) {
            module.fail(sender, "admin-list-empty", Text.ph("player", ownerName));
            return;
        }
        // The header shows the stored spelling of the owner name, not what the sender typed.
        module.msg(sender, "admin-list-header", Text.ph("player", warps.get(0).ownerName()), Text.ph("count", warps.size()));
        // The template is read once. Its %warp% token is replaced directly before the remaining
        // placeholders are passed to sendPlain.
        String entry = module.raw("admin-list-entry");
        for (PlayerWarp warp : warps) {
            Text.sendPlain(sender, entry.replace("%warp%", warp.name()),
                    Text.ph("warp", warp.name()),
                    Text.ph("world", warp.worldName()),
                    Text.ph("visits", warp.visits()),
                    Text.ph("status", warp.locked() ? module.raw("status-locked-plain") : module.raw("status-open-plain")));
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Resolves {@code args[1]} to one of the player's own warps, or explains why not. */
    private PlayerWarp ownWarp(Player player, String label, String[] args, String usageKey) {
        if (args.length < 2) {
            module.fail(player, usageKey, Text.ph("label", label));
            return null;
        }
        PlayerWarp warp = find(player, args[1]);
        if (warp == null) return null;
        if (!module.canEdit(player, warp)) {
            module.fail(player, "not-yours", Text.ph("warp", warp.name()));
            return null;
        }
        return warp;
    }

    private PlayerWarp find(CommandSender sender, String name) {
        // The storage keys names in lowercase, so this lookup ignores case.
        PlayerWarp warp = module.storage().get(name);
        if (warp == null) module.fail(sender, "not-found", Text.ph("warp", name));
        return warp;
    }

    // ---- tab completion ---------------------------------------------------------------------

    List<String> complete(CommandSender sender, String[] args) {
        boolean admin = sender.hasPermission("core.pwarps.admin");
        Player player = sender instanceof Player p ? p : null;
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("set", "delete", "edit", "mine", "search", "rate", "info", "help"));
            if (admin) options.add("admin");
            for (PlayerWarp warp : module.storage().all()) {
                // Locked warps are hidden from non-admins unless they own them; a console sender
                // without the permission sees no locked warps.
                if (warp.locked() && !admin && (player == null || !warp.isOwner(player.getUniqueId()))) continue;
                options.add(warp.name());
            }
            return options;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            return switch (sub) {
                case "delete", "del", "remove", "edit" -> {
                    // Admins are offered every warp for delete and edit; others get only the warps
                    // they own.
                    if (admin) yield module.storage().names();
                    List<String> own = new ArrayList<>();
                    // A console sender without admin gets an empty list.
                    if (player != null) for (PlayerWarp warp : module.storage().ownedBy(player.getUniqueId())) own.add(warp.name());
                    yield own;
                }
                case "rate", "info" -> module.storage().names();
                case "set", "create" -> List.of("<name>");
                // Only these three admin actions are suggested, and only to permission holders.
                case "admin" -> admin ? List.of("delete", "tp", "list") : List.of();
                default -> List.of();
            };
        }
        if (args.length == 3) {
            if (sub.equals("rate")) return List.of("1", "2", "3", "4", "5");
            if (sub.equals("admin") && admin) {
                String action = args[1].toLowerCase(Locale.ROOT);
                if (action.equals("list")) {
                    // Owners that actually have warps.
                    List<String> owners = new ArrayList<>();
                    for (PlayerWarp warp : module.storage().all()) {
                        // The contains check keeps each owner name once, in first-seen order. It
                        // compares exact case, so names that differ only in case both appear.
                        if (!owners.contains(warp.ownerName())) owners.add(warp.ownerName());
                    }
                    return owners;
                }
                // Admin delete, tp and any other action suggest all warp names at the third
                // argument.
                return module.storage().names();
            }
        }
        // From the fourth argument on, and for subcommands with no third argument, nothing is
        // suggested.
        return List.of();
    }
}
