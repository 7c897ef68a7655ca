/*
 * Registers the economy commands and routes each to a handler that reads or changes balances
 * through the plugin's EconomyService. Player names are looked up through Market.resolve, and
 * handlers continue in its callback. Database reads run asynchronously and hop back to the server
 * thread with runTask before they touch players. A payment runs through checks in pay, then a name
 * lookup, then checkToggle, then an optional confirm menu, and ends in completePay. completePay
 * moves the money, starts the cooldown and tells the receiver, or stores a notice that onJoin
 * delivers later.
 */
package com.norsaria.modules.economy;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.economy.EconomyService;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Format;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Player money: balances, payments, the rich list, banknotes and the {@code /eco} admin tool.
 */
public final class EconomyModule extends com.norsaria.module.Module implements Listener {

    /** User setting: true means the player does not accept payments. */
    public static final String PAY_DISABLED = "economy.pay-disabled";

    /**
     * Shared tab-completion suggestions for the amount argument of /pay, /withdraw and /eco.
     */
    private static final List<String> AMOUNTS = List.of("100", "1k", "10k", "100k", "1m");

    /**
     * Per-player pay cooldown: checked in pay before the name lookup, and started only after a
     * transfer succeeds in completePay.
     */
    private final Cooldowns payCooldown = new Cooldowns();
    /**
     * These three helpers are created in onEnable, so handlers that use them rely on the module
     * being enabled.
     */
    private Notices notices;
    private Banknotes banknotes;
    private BaltopMenu baltop;

    public EconomyModule(NorsaRia plugin) {
        super(plugin, "economy");
    }

    @Override public String displayName() { return "Economy"; }
    @Override public String description() { return "Balance, pay, baltop, banknotes and /eco"; }
    @Override public Material icon() { return Material.GOLD_INGOT; }

    @Override
    protected void onEnable() {
        // Player-facing nodes are registered with true and the admin node with false.
        for (String node : List.of("core.balance", "core.balance.others", "core.pay", "core.paytoggle",
                "core.baltop", "core.withdraw")) Market.permission(node, true);
        Market.permission("core.eco.admin", false);

        notices = new Notices(this, "economy_notices");
        banknotes = new Banknotes(this);
        baltop = new BaltopMenu(this);
        // Registers this module for onJoin and the banknote helper for its own event handlers.
        listen(this);
        listen(banknotes);

        // Other players' names are suggested only for the first argument, and only to senders who
        // may view others' balances.
        command("balance").aliases("bal", "money").permission("core.balance").description("Check your balance")
            .executor(this::balance)
            .completer((sender, args) -> args.length == 1 && sender.hasPermission("core.balance.others")
                ? CoreCommand.players() : List.of()).register();
        // The sender's own name is left out of the suggestions, since paying yourself is rejected.
        command("pay").permission("core.pay").playerOnly().description("Send money to a player")
            .executor((sender, label, args) -> pay((Player) sender, args))
            .completer((sender, args) -> args.length == 1
                ? CoreCommand.players().stream().filter(n -> !n.equals(sender.getName())).toList()
                : args.length == 2 ? AMOUNTS : List.of()).register();
        command("paytoggle").permission("core.paytoggle").playerOnly().description("Toggle receiving payments")
            .executor((sender, label, args) -> payToggle((Player) sender)).completer((sender, a) -> List.of()).register();
        command("baltop").aliases("balancetop", "moneytop").permission("core.baltop")
            .description("The richest players").executor((sender, label, args) -> baltop.open(sender))
            .completer((sender, a) -> List.of()).register();
        command("withdraw").aliases("banknote").permission("core.withdraw").playerOnly()
            .description("Turn money into a banknote")
            .executor((sender, label, args) -> banknotes.withdraw((Player) sender, args))
            .completer((sender, args) -> args.length == 1 ? AMOUNTS : List.of()).register();
        command("eco").aliases("economy").permission("core.eco.admin").description("Manage balances")
            .executor(this::eco).completer(this::ecoComplete).register();
    }

    @Override protected void onDisable() { }

    /**
     * Shares its name with the private /eco command handler; the two differ only by parameters.
     */
    EconomyService eco() { return plugin.economy(); }

    String money(double amount) { return eco().format(amount); }

    /** Truncates to two decimals. */
    static double cents(double value) {
        return Math.floor(value * 100d + 1e-9) / 100d;
    }

    /**
     * Console senders get only the message; players also get the error effect.
     */
    void error(CommandSender sender, String key, TagResolver... ph) {
        msg(sender, key, ph);
        if (sender instanceof Player player) Market.fx(this, player, "error");
    }

    // ---- Balance -----------------------------------------------------------

    private void balance(CommandSender sender, String label, String[] args) {
        // With no argument a player sees their own balance, and the console gets usage text
        // because it has none.
        if (args.length == 0) {
            if (sender instanceof Player player)
                msg(player, "balance-self", Text.ph("balance", money(eco().balance(player.getUniqueId()))));
            else msg(sender, "balance-usage");
            return;
        }
        // The others permission is checked only when a name is given, and the denial text comes
        // from the main plugin config.
        if (!sender.hasPermission("core.balance.others")) {
            Text.send(sender, plugin.getConfig().getString("messages.no-permission")); return;
        }
        Market.resolve(this, args[0], target -> {
            if (target == null) {
                Text.send(sender, plugin.getConfig().getString("messages.player-not-found"), Text.ph("player", args[0]));
                return;
            }
            // An online target is read from EconomyService. An offline one is read straight from
            // the users table off-thread, the reply is sent on the server thread, and a missing
            // row shows as 0.
            if (target.online() != null) { sendBalance(sender, target.name(), eco().balance(target.uuid())); return; }
            plugin.database().queryAsync("SELECT balance FROM users WHERE uuid = ?",
                rs -> rs.getDouble(1), target.uuid().toString())
                .thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () ->
                    sendBalance(sender, target.name(), rows.isEmpty() ? 0 : rows.get(0))));
        });
    }

    private void sendBalance(CommandSender sender, String name, double balance) {
        msg(sender, "balance-other", Text.ph("player", name), Text.ph("balance", money(balance)));
    }

    // ---- Pay ---------------------------------------------------------------

    private void pay(Player player, String[] args) {
        if (args.length < 2) { msg(player, "pay-usage"); return; }
        // Amounts that floor to zero, such as 0.009, fall into the invalid-amount branch.
        double amount = cents(Format.parseAmount(args[1]));
        if (amount <= 0) { error(player, "invalid-amount", Text.ph("input", args[1])); return; }
        double minimum = config().getDouble("pay.min-amount", 1d);
        // A maximum of 0 or less means no upper limit.
        double maximum = config().getDouble("pay.max-amount", 0d);
        if (amount < minimum) { error(player, "pay-min", Text.ph("min", money(minimum))); return; }
        if (maximum > 0 && amount > maximum) { error(player, "pay-max", Text.ph("max", money(maximum))); return; }
        // Cheap local checks run before the name lookup. This name check catches the plain case,
        // and the UUID check after the lookup catches names that resolve to the sender anyway.
        if (args[0].equalsIgnoreCase(player.getName())) { error(player, "pay-self"); return; }
        long wait = payCooldown.remaining(player.getUniqueId());
        if (wait > 0) { error(player, "pay-cooldown", Text.ph("seconds", wait)); return; }
        // Only an early check; the balance can change during the lookup or the confirm menu, so
        // the transfer in completePay makes the final decision.
        if (!eco().has(player.getUniqueId(), amount)) {
            error(player, "not-enough-money", Text.ph("balance", money(eco().balance(player.getUniqueId()))));
            return;
        }

        Market.resolve(this, args[0], target -> {
            // The sender may have left while the name was being looked up.
            if (!player.isOnline()) return;
            if (target == null) {
                Text.send(player, plugin.getConfig().getString("messages.player-not-found"),
                    Text.ph("player", args[0]));
                Market.fx(this, player, "error"); return;
            }
            if (target.uuid().equals(player.getUniqueId())) { error(player, "pay-self"); return; }
            // Offline payments are allowed unless pay.allow-offline is set to false.
            if (target.online() == null && !config().getBoolean("pay.allow-offline", true)) {
                error(player, "pay-offline-disabled", Text.ph("player", target.name())); return;
            }
            checkToggle(target, accepting -> {
                if (!player.isOnline()) return;
                if (!accepting) { error(player, "pay-toggled", Text.ph("player", target.name())); return; }
                // A threshold of 0 turns confirmation off; with confirm-above 10000, paying
                // exactly 10000 opens the menu because the check is >=.
                double threshold = config().getDouble("pay.confirm-above", 0d);
                if (threshold > 0 && amount >= threshold) confirmPay(player, target, amount);
                else completePay(player, target, amount);
            });
        });
    }

    /** Reads the target's "accepts payments" setting, from memory when online and the database when not. */
    private void checkToggle(Market.Target target, Consumer<Boolean> callback) {
        if (target.online() != null) {
            // Online targets read the flag from their in-memory User, and accepting is the flag
            // negated.
            callback.accept(!plugin.users().get(target.online()).flag(PAY_DISABLED, false));
            return;
        }
        plugin.database().queryAsync("SELECT svalue FROM user_settings WHERE uuid = ? AND skey = ?",
            rs -> rs.getString(1), target.uuid().toString(), PAY_DISABLED)
            .thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () -> {
                // Skipped if the module was disabled while the query ran. A missing row means
                // accepting, and any stored value other than a case-insensitive "true" also counts
                // as accepting.
                if (isEnabled()) callback.accept(rows.isEmpty() || !Boolean.parseBoolean(rows.get(0)));
            }));
    }

    private void confirmPay(Player player, Market.Target target, double amount) {
        double balance = eco().balance(player.getUniqueId());
        // The same placeholders fill the target's display item and the confirm menu; "after" is
        // computed from the balance when the menu opens.
        var placeholders = new TagResolver[] {
            Text.ph("player", target.name()), Text.ph("amount", money(amount)),
            Text.ph("balance", money(balance)), Text.ph("after", money(balance - amount)) };
        var display = Market.skin(
            ItemBuilder.fromConfig(config().getConfigurationSection("gui.pay-confirm.display"), placeholders),
            target.uuid(), target.name()).build();
        // Confirming runs completePay; cancelling only sends a message.
        Market.confirm(this, player, "gui.pay-confirm", display,
            () -> completePay(player, target, amount), () -> msg(player, "pay-cancelled"), placeholders);
    }

    private void completePay(Player player, Market.Target target, double amount) {
        var from = player.getUniqueId();
        // A failed transfer is reported as not enough money, and no cooldown starts.
        if (!eco().transfer(from, target.uuid(), amount)) {
            error(player, "not-enough-money", Text.ph("balance", money(eco().balance(from)))); return;
        }
        // The cooldown defaults to 0 seconds.
        payCooldown.set(from, config().getLong("pay.cooldown-seconds", 0L));

        msg(player, "pay-sent", Text.ph("amount", money(amount)), Text.ph("player", target.name()),
            Text.ph("balance", money(eco().balance(from))));
        Market.fx(this, player, "pay-sent");

        // The receiver is looked up again here, because the online state seen at lookup time may
        // be out of date after a confirm menu.
        Player receiver = Bukkit.getPlayer(target.uuid());
        if (receiver != null) {
            msg(receiver, "pay-received", Text.ph("amount", money(amount)), Text.ph("player", player.getName()));
            Market.fx(this, receiver, "pay-received");
        } else {
            // An offline receiver gets a stored notice, delivered by onJoin on a later join.
            notices.add(target.uuid(), "pay-received-offline", "", player.getName(), amount, 0);
        }
    }

    private void payToggle(Player player) {
        User user = plugin.users().get(player);
        // disabled is the new state. Turning payments back on removes the setting instead of
        // storing false, so no row means accepting, which matches checkToggle's empty-result case.
        boolean disabled = !user.flag(PAY_DISABLED, false);
        if (disabled) user.setFlag(PAY_DISABLED, true);
        else user.setSetting(PAY_DISABLED, null);
        msg(player, disabled ? "paytoggle-off" : "paytoggle-on");
        Market.fx(this, player, "toggle");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Notices wait 40 ticks after joining. Both the module and the player are checked again,
        // since either can change during the delay.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (isEnabled() && player.isOnline())
                notices.deliver(player, () -> Market.fx(this, player, "pay-received"));
        }, 40L);
    }

    // ---- /eco --------------------------------------------------------------

    private void eco(CommandSender sender, String label, String[] args) {
        // reset needs only an action and a name; give, take and set also need an amount.
        if (args.length < 2) { msg(sender, "eco-usage"); return; }
        String action = args[0].toLowerCase(Locale.ROOT);
        if (!List.of("give", "take", "set", "reset").contains(action)) { msg(sender, "eco-usage"); return; }
        double amount = 0;
        if (!action.equals("reset")) {
            if (args.length < 3) { msg(sender, "eco-usage"); return; }
            amount = cents(Format.parseAmount(args[2]));
            // set accepts 0, while give and take need a positive amount.
            if (amount < 0 || (amount == 0 && !action.equals("set"))) {
                msg(sender, "invalid-amount", Text.ph("input", args[2])); return;
            }
        }

        // Copied into a final local so the lookup lambda can capture it.
        double value = amount;
        Market.resolve(this, args[1], target -> {
            if (target == null) {
                Text.send(sender, plugin.getConfig().getString("messages.player-not-found"),
                    Text.ph("player", args[1])); return;
            }
            String key;
            var id = target.uuid();
            switch (action) {
                case "give" -> { eco().deposit(id, value); key = "eco-give"; }
                // take never goes below zero: a balance of 50 minus 80 is set to 0, while the
                // message still shows 80 as the amount.
                case "take" -> { eco().set(id, Math.max(0, eco().balance(id) - value)); key = "eco-take"; }
                case "set" -> { eco().set(id, value); key = "eco-set"; }
                // reset uses economy.starting-balance from the plugin config, default 0. Its
                // message shows 0 as the amount, because reset parses none.
                default -> { eco().set(id, plugin.getConfig().getDouble("economy.starting-balance", 0d)); key = "eco-reset"; }
            }
            double balance = eco().balance(id);
            msg(sender, key, Text.ph("amount", money(value)), Text.ph("player", target.name()),
                Text.ph("balance", money(balance)));
            if (sender instanceof Player p) Market.fx(this, p, "admin");
            Player online = Bukkit.getPlayer(id);
            // The target is notified only when online and not the sender, so an admin editing
            // their own balance gets one message.
            if (online != null && online != sender) {
                msg(online, "eco-notify", Text.ph("balance", money(balance)));
                Market.fx(this, online, "admin");
            }
        });
    }

    private List<String> ecoComplete(CommandSender sender, String[] args) {
        return switch (args.length) {
            case 1 -> List.of("give", "take", "set", "reset");
            case 2 -> CoreCommand.players();
            // reset takes no amount, so the third argument gets no suggestions for it.
            case 3 -> args[0].equalsIgnoreCase("reset") ? List.of() : AMOUNTS;
            default -> List.of();
        };
    }
}
