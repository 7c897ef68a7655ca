/*
 * Handles the /trade command and its tab completion by turning arguments into calls on the owning
 * TradeModule, which holds all request and session state. The "logs" subcommand is checked first
 * and works for any sender that has the admin permission. Every other form needs a player: with no
 * arguments it reopens the player's current session, and the keywords accept, deny, cancel, toggle
 * and help select their actions. Any other first argument is treated as the name of a player to
 * send a request to.
 */
package com.norsaria.modules.trade;

import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds nothing but the module reference, so each call reads fresh state from TradeModule.
 */
final class TradeCommand {

    private final TradeModule module;

    TradeCommand(TradeModule module) {
        this.module = module;
    }

    void execute(CommandSender sender, String label, String[] args) {
        // This runs before the player-only check so the console can read logs too; the permission
        // is checked later, inside logs.
        if (args.length > 0 && args[0].equalsIgnoreCase("logs")) {
            logs(sender, label, args);
            return;
        }
        if (!(sender instanceof Player player)) {
            module.msg(sender, "players-only");
            return;
        }
        if (args.length == 0) {
            TradeSession session = module.session(player);
            if (session != null) {
                // A bare /trade while trading reopens the view for the player's own side of the
                // session instead of showing usage.
                session.reopen(session.side(player));
                return;
            }
            module.fail(player, "usage", Text.ph("label", label));
            return;
        }
        // Lowercasing with Locale.ROOT keeps keyword matching the same whatever the server's
        // default locale is.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "accept", "yes" -> respond(player, label, args, true);
            case "deny", "decline", "no" -> respond(player, label, args, false);
            case "cancel" -> {
                TradeSession session = module.session(player);
                // While a session is active, cancel only ends that session and leaves any outgoing
                // requests in place.
                if (session != null) {
                    session.cancel("cancelled-by", player);
                    return;
                }
                // Without a session, cancel withdraws every request this player has sent; the
                // count is the number of recipients it was removed from.
                int removed = module.cancelOutgoing(player);
                if (removed == 0) {
                    module.fail(player, "nothing-to-cancel");
                } else {
                    module.msg(player, "request-cancelled", Text.ph("count", removed));
                }
            }
            case "toggle" -> module.toggleRequests(player);
            case "help" -> module.msg(player, "help", Text.ph("label", label));
            default -> {
                Player target = Bukkit.getPlayerExact(args[0]);
                // An online player this sender cannot see gets the same not-found reply as a name
                // that matches nobody.
                if (target == null || !player.canSee(target)) {
                    Text.send(player, module.plugin().getConfig()
                            .getString("messages.player-not-found", "<red>Player not found."), Text.ph("player", args[0]));
                    module.fx(player, "error");
                    return;
                }
                module.request(player, target);
            }
        }
    }

    private void respond(Player player, String label, String[] args, boolean accept) {
        Player from;
        // With a name, the player must be online under that exact name, or it fails as no-request.
        // Without a name, the newest pending requester is used. In both cases accept and deny
        // check again that the request exists.
        if (args.length >= 2) {
            from = Bukkit.getPlayerExact(args[1]);
            if (from == null) {
                module.fail(player, "no-request", Text.ph("player", args[1]));
                return;
            }
        } else {
            from = module.latestRequester(player);
            if (from == null) {
                module.fail(player, "no-requests");
                return;
            }
        }
        if (accept) {
            module.accept(player, from);
        } else {
            module.deny(player, from);
        }
    }

    private void logs(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission(TradeModule.PERM_ADMIN)) {
            Text.send(sender, module.plugin().getConfig().getString("messages.no-permission"));
            return;
        }
        if (args.length < 2) {
            module.fail(sender, "usage-logs", Text.ph("label", label));
            return;
        }
        int page = 1;
        if (args.length >= 3) {
            try {
                // Any page below 1 is clamped, so "0" or "-3" shows page 1; a non-number or an
                // out-of-range integer shows the usage message instead.
                page = Math.max(1, Integer.parseInt(args[2]));
            } catch (NumberFormatException ignored) {
                module.fail(sender, "usage-logs", Text.ph("label", label));
                return;
            }
        }
        module.log().show(sender, args[1], page);
    }

    List<String> complete(CommandSender sender, String[] args) {
        // For the first argument this offers the subcommands, adds "logs" only for admins, then
        // adds online player names except the sender's own.
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("accept", "deny", "cancel", "toggle", "help"));
            if (sender.hasPermission(TradeModule.PERM_ADMIN)) {
                options.add("logs");
            }
            for (String name : CoreCommand.players()) {
                if (!name.equals(sender.getName())) {
                    options.add(name);
                }
            }
            return options;
        }
        if (args.length == 2 && sender instanceof Player player) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Every alias of accept and deny completes with the names of players who have a
            // pending request to this player.
            if (sub.equals("accept") || sub.equals("deny") || sub.equals("yes") || sub.equals("no") || sub.equals("decline")) {
                return module.requesterNames(player);
            }
        }
        // For logs, the second argument completes from all player names, because log lookups are
        // by name.
        if (args.length == 2 && args[0].equalsIgnoreCase("logs") && sender.hasPermission(TradeModule.PERM_ADMIN)) {
            return CoreCommand.players();
        }
        return List.of();
    }
}
