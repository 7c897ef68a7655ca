// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.util.StringUtil;

/** The host's part for commands: the command map, the console sender, dispatch and tab completion. */
public final class Commands {

    private final Host host;
    private final KnownCommands map = new KnownCommands();
    private final ConsoleSender consoleBacking = new ConsoleSender();
    private final ConsoleCommandSender console = Stand.of(ConsoleCommandSender.class, consoleBacking);

    Commands(Host host) {
        this.host = host;
    }

    /**
     * Runs a typed command line (with or without its slash) as the sender. A player's line first
     * fires PlayerCommandPreprocessEvent; a cancelled one stops there. Returns false when no
     * command has the label (the sender is told so).
     */
    public boolean dispatch(CommandSender sender, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof Player player) {
            PlayerCommandPreprocessEvent event = host.events.call(new PlayerCommandPreprocessEvent(player, "/" + command));
            if (event.isCancelled()) return true;
            command = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        }
        return dispatchCommand(sender, command);
    }

    /** The tab completions the client would offer for a partly typed line (with or without its slash). */
    public List<String> complete(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            map.getKnownCommands().forEach((label, command) -> {
                if (command.testPermissionSilent(sender)) labels.add(label);
            });
            return StringUtil.copyPartialMatches(parts[0], labels, new ArrayList<>());
        }
        Command command = map.getCommand(parts[0]);
        if (command == null) return List.of();
        return command.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
    }

    // --- Server members -----------------------------------------------------

    public CommandMap getCommandMap() {
        return map;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line (no slash) as the sender, without the preprocess event. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        Command command = map.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            System.out.println("[standin] Unhandled exception executing '" + commandLine + "' in " + command);
            t.printStackTrace(System.out);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Every line the console was sent, oldest first. */
    public List<String> consoleMessages() {
        return consoleBacking.messages();
    }
}
