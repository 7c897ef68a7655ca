// Stand-in for the Vault plug-in: its /vault-info, and /vault-perm and /vault-eco, the calls another plug-in makes on Vault's providers.
package standin.plugins;

import java.util.Arrays;
import java.util.List;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@code /vault-info [player]}: the registered economy, permission and chat providers and, for a
 * player, what the permission and chat providers answer (groups, prefix, suffix).
 * {@code /vault-perm <player> has|add|remove <node>} and {@code /vault-perm <player> addgroup|removegroup <group>}:
 * what another plug-in would call on the permission provider, with its answer.
 * {@code /vault-eco <player> balance|has|deposit|withdraw [amount]}: the same on the economy provider.
 */
public final class Vault extends JavaPlugin {

    @Override
    public void onEnable() {
        getServer().getCommandMap().register("vault", command("vault-info", this::info));
        // Vault itself offers only /vault-info and /vault-convert. This stub has no
        // /vault-convert, and /vault-perm and /vault-eco, registered here and below, are its own
        // commands with no counterpart in Vault.
        getServer().getCommandMap().register("vault", command("vault-perm", this::perm));
        getServer().getCommandMap().register("vault", command("vault-eco", this::eco));
    }

    private void info(CommandSender sender, String[] args) {
        Permission permission = provider(Permission.class);
        Chat chat = provider(Chat.class);
        if (args.length == 0) {
            sender.sendMessage("Vault " + getPluginMeta().getVersion() + " Information");
            sender.sendMessage("Economy: " + name(provider(Economy.class) == null ? null : provider(Economy.class).getName()));
            sender.sendMessage("Permission: " + name(permission == null ? null : permission.getName()));
            sender.sendMessage("Chat: " + name(chat == null ? null : chat.getName()));
            return;
        }
        OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
        if (permission != null) {
            sender.sendMessage(args[0] + " groups: " + Arrays.toString(permission.getPlayerGroups(null, player))
                    + ", primary: " + permission.getPrimaryGroup(null, player));
        }
        if (chat != null) {
            String primary = permission == null ? null : permission.getPrimaryGroup(null, player);
            sender.sendMessage(args[0] + " prefix: '" + chat.getPlayerPrefix(null, player) + "', suffix: '"
                    + chat.getPlayerSuffix(null, player) + "', weight: " + chat.getPlayerInfoInteger(null, args[0], "weight", 0)
                    + ", group prefix: '" + (primary == null ? "" : chat.getGroupPrefix(null, primary)) + "'");
        }
    }

    private void perm(CommandSender sender, String[] args) {
        Permission permission = provider(Permission.class);
        if (permission == null || args.length < 3) {
            sender.sendMessage(permission == null ? "No permission provider." : "/vault-perm <player> has|add|remove|addgroup|removegroup <value>");
            return;
        }
        OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
        boolean answer = switch (args[1]) {
            case "has" -> permission.playerHas(null, player, args[2]);
            case "add" -> permission.playerAdd(null, player, args[2]);
            case "remove" -> permission.playerRemove(null, player, args[2]);
            case "addgroup" -> permission.playerAddGroup(null, player, args[2]);
            case "removegroup" -> permission.playerRemoveGroup(null, player, args[2]);
            default -> throw new IllegalArgumentException("has, add, remove, addgroup or removegroup");
        };
        sender.sendMessage(permission.getName() + " " + args[1] + " " + args[2] + " for " + args[0] + ": " + answer);
    }

    private void eco(CommandSender sender, String[] args) {
        Economy economy = provider(Economy.class);
        if (economy == null || args.length < 2 || (args.length < 3 && !args[1].equals("balance"))) {
            sender.sendMessage(economy == null ? "No economy provider." : "/vault-eco <player> balance|has|deposit|withdraw [amount]");
            return;
        }
        OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
        double amount = args.length < 3 ? 0 : Double.parseDouble(args[2]);
        String answer = switch (args[1]) {
            case "balance" -> String.valueOf(economy.getBalance(player));
            case "has" -> String.valueOf(economy.has(player, amount));
            case "deposit" -> response(economy.depositPlayer(player, amount));
            case "withdraw" -> response(economy.withdrawPlayer(player, amount));
            default -> throw new IllegalArgumentException("balance, has, deposit or withdraw");
        };
        sender.sendMessage(economy.getName() + " " + join(args, 1) + " for " + args[0] + ": " + answer);
    }

    private static String response(EconomyResponse response) {
        return "success " + response.transactionSuccess() + ", amount " + response.amount + ", balance " + response.balance
                + ", error " + response.errorMessage;
    }

    private <T> T provider(Class<T> service) {
        RegisteredServiceProvider<T> registration = getServer().getServicesManager().getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    private static String name(String provider) {
        return provider == null ? "none" : provider + " [" + provider + "]";
    }

    /** A command answering through {@code action}. */
    static Command command(String name, java.util.function.BiConsumer<CommandSender, String[]> action) {
        return new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                action.accept(sender, args);
                return true;
            }
        };
    }

    static String join(String[] args, int from) {
        return String.join(" ", List.of(args).subList(Math.min(from, args.length), args.length));
    }
}
