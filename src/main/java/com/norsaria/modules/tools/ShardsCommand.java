/*
 * Handles the /shards command and its tab completion over ShardStore balances. execute sends a
 * subcommand to pay, top or admin, and treats any other first word as a player name whose balance
 * is shown. Names go through resolve, which calls back at once for an online player and otherwise
 * looks up the UUID on an async task before returning to the main thread, so the store changes and
 * messages in each callback run on the server thread. parse turns the amount text into a whole
 * number or reports the error and returns -1.
 */
package com.norsaria.modules.tools;

import com.norsaria.text.Text;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /shards}: balances, payments, the top list and admin changes. Online names resolve
 * instantly, offline names through the players module.
 */
final class ShardsCommand {

    /**
     * Preset amounts offered when completing the third argument of pay, give, take and set.
     */
    private static final List<String> AMOUNTS = List.of("10", "50", "100", "500", "1000");

    private final ToolsModule module;

    ShardsCommand(ToolsModule module) {
        this.module = module;
    }

    /**
     * With no arguments a player sees their own balance, and any other sender gets the usage text.
     */
    void execute(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                module.msg(player, "shards-balance",
                        Text.ph("shards", Format.number(module.shardStore().get(player.getUniqueId()))));
                module.fx(player, "click");
            } else {
                module.msg(sender, "shards-usage");
            }
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "pay" -> pay(sender, args);
            case "top" -> top(sender);
            case "give", "take", "set" -> admin(sender, args);
            case "help" -> module.msg(sender, "shards-usage");
            // Any word that is not a subcommand is treated as a player name, so "/shards alex"
            // shows alex's balance.
            default -> resolve(sender, args[0], (uuid, name) ->
                    module.msg(sender, "shards-balance-other",
                            Text.ph("player", name), Text.ph("shards", Format.number(module.shardStore().get(uuid)))));
        }
    }

    private void pay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            Text.send(sender, module.plugin().getConfig().getString("messages.players-only"));
            return;
        }
        if (!player.hasPermission("core.shards.pay")) {
            noPermission(sender);
            return;
        }
        // Expects pay followed by a player name and an amount.
        if (args.length < 3) {
            module.error(player, "shards-usage");
            return;
        }
        // parse has already sent the error message, so a negative result just ends the command.
        long amount = parse(sender, args[2]);
        if (amount < 0) {
            return;
        }
        // The minimum is raised to at least 1, so a payment of 0 is refused even when the config
        // sets 0.
        long minimum = Math.max(1, module.config().getLong("shards.pay.minimum", 1));
        if (amount < minimum) {
            module.error(player, "shards-pay-minimum", Text.ph("minimum", minimum));
            return;
        }
        resolve(sender, args[1], (uuid, name) -> {
            // The callback can run ticks later after an offline lookup, and the payer may have
            // left by then.
            if (!player.isOnline()) {
                return;
            }
            if (uuid.equals(player.getUniqueId())) {
                module.error(player, "shards-pay-self");
                return;
            }
            ShardStore store = module.shardStore();
            // take is all or nothing: on failure the balance stays the same and nothing is
            // credited.
            if (!store.take(player.getUniqueId(), amount)) {
                module.error(player, "shards-not-enough",
                        Text.ph("needed", Format.number(amount)),
                        Text.ph("shards", Format.number(store.get(player.getUniqueId()))));
                return;
            }
            // parse keeps amounts at or below Long.MAX_VALUE / 2, and add caps a sum that would
            // overflow at Long.MAX_VALUE.
            store.add(uuid, amount);
            module.msg(player, "shards-paid", Text.ph("amount", Format.number(amount)), Text.ph("player", name));
            module.fx(player, "shards-pay");
            Player target = Bukkit.getPlayer(uuid);
            if (target != null) {
                module.msg(target, "shards-received", Text.ph("amount", Format.number(amount)),
                        Text.ph("player", player.getName()));
                module.fx(target, "shards-earned");
            }
        });
    }

    private void top(CommandSender sender) {
        // The size is clamped to at least 1, and ShardStore.top leaves out zero balances.
        List<Map.Entry<UUID, Long>> top = module.shardStore().top(
                Math.max(1, module.config().getInt("shards.top-size", 10)));
        if (top.isEmpty()) {
            module.msg(sender, "shards-top-empty");
            return;
        }
        Text.sendPlain(sender, module.raw("shards-top-header"));
        int position = 1;
        for (Map.Entry<UUID, Long> entry : top) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(entry.getKey());
            // When the server knows no name, the first 8 characters of the UUID string are shown.
            String name = op.getName() != null ? op.getName() : entry.getKey().toString().substring(0, 8);
            Text.sendPlain(sender, module.raw("shards-top-line"),
                    Text.ph("position", position++), Text.ph("player", name),
                    Text.ph("shards", Format.number(entry.getValue())));
        }
        if (sender instanceof Player player) {
            module.fx(player, "click");
        }
    }

    private void admin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("core.shards.admin")) {
            noPermission(sender);
            return;
        }
        if (args.length < 3) {
            module.msg(sender, "shards-admin-usage");
            return;
        }
        // Unlike pay there is no minimum, so 0 is accepted here.
        long amount = parse(sender, args[2]);
        if (amount < 0) {
            return;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        resolve(sender, args[1], (uuid, name) -> {
            ShardStore store = module.shardStore();
            switch (action) {
                // add ignores amounts of 0 or less, so "give 0" changes nothing.
                case "give" -> store.add(uuid, amount);
                // Clamped at zero: a balance of 30 minus 50 becomes max(0, -20) = 0.
                case "take" -> store.set(uuid, Math.max(0, store.get(uuid) - amount));
                default -> store.set(uuid, amount);
            }
            module.msg(sender, "shards-admin-done", Text.ph("player", name),
                    Text.ph("shards", Format.number(store.get(uuid))));
            if (sender instanceof Player player) {
                module.fx(player, "click");
            }
            Player target = Bukkit.getPlayer(uuid);
            // Only give notifies the target, and never when admins give to themselves.
            if (action.equals("give") && target != null && !target.equals(sender)) {
                module.msg(target, "shards-received", Text.ph("amount", Format.number(amount)),
                        Text.ph("player", sender.getName()));
                module.fx(target, "shards-earned");
            }
        });
    }

    /** Resolves an online name instantly, or offline names via the players module's records. */
    private void resolve(CommandSender sender, String name, BiConsumer<UUID, String> then) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            then.accept(online.getUniqueId(), online.getName());
            return;
        }
        // The name lookup runs off the main thread, and the callback is scheduled back onto it;
        // the isEnabled check drops the result if the module was disabled in the meantime.
        Bukkit.getScheduler().runTaskAsynchronously(module.plugin(), () -> {
            UUID uuid = module.plugin().users().findUuid(name);
            Bukkit.getScheduler().runTask(module.plugin(), () -> {
                if (!module.isEnabled()) {
                    return;
                }
                if (uuid == null) {
                    module.error(sender, "shards-never-joined", Text.ph("player", name));
                    return;
                }
                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                // The name the server has on record wins over the typed text.
                then.accept(uuid, op.getName() != null ? op.getName() : name);
            });
        });
    }

    private long parse(CommandSender sender, String input) {
        double amount = Format.parseAmount(input);
        // Rejects negative, fractional and oversized values: "2.5" fails the floor check, while
        // "100" returns 100.
        if (amount < 0 || amount != Math.floor(amount) || amount > Long.MAX_VALUE / 2.0) {
            module.error(sender, "invalid-number", Text.ph("input", input));
            return -1;
        }
        // Callers read -1 as an error that was already reported.
        return (long) amount;
    }

    private void noPermission(CommandSender sender) {
        Text.send(sender, module.plugin().getConfig().getString("messages.no-permission"));
        if (sender instanceof Player player) {
            module.fx(player, "error");
        }
    }

    List<String> complete(CommandSender sender, String[] args) {
        List<String> names = ToolsModule.players();
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("top"));
            if (sender.hasPermission("core.shards.pay")) {
                subs.add("pay");
            }
            if (sender.hasPermission("core.shards.admin")) {
                subs.addAll(List.of("give", "take", "set"));
            }
            // Player names are offered too, since any name looks up that player's balance.
            subs.addAll(names);
            return subs;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Only these subcommands take further arguments: the second is a player name, the third an
        // amount.
        boolean known = sub.equals("pay") || sub.equals("give") || sub.equals("take") || sub.equals("set");
        if (!known) {
            return List.of();
        }
        if (args.length == 2) {
            return names;
        }
        if (args.length == 3) {
            return AMOUNTS;
        }
        return List.of();
    }
}
