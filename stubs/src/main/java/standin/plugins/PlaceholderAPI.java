// Stand-in for the PlaceholderAPI plug-in: its /papi parse.
package standin.plugins;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** {@code /papi parse <me|player> <text>}: the text with its {@code %identifier_params%} replaced for that player. */
public final class PlaceholderAPI extends JavaPlugin {

    @Override
    public void onEnable() {
        getServer().getCommandMap().register("placeholderapi", Vault.command("papi", this::papi));
    }

    private void papi(CommandSender sender, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("/papi parse <me|player> <text>");
            return;
        }
        OfflinePlayer player = args[1].equalsIgnoreCase("me") && sender instanceof Player self
                ? self : getServer().getOfflinePlayer(args[1]);
        sender.sendMessage(me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, Vault.join(args, 2)));
    }
}
