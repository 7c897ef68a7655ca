// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

/** The command map: every label ({@code name}, {@code alias}, {@code prefix:name}) and its command. */
public final class KnownCommands implements CommandMap {

    private final Map<String, Command> known = new TreeMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + name, command);
        boolean free = known.putIfAbsent(name, command) == null;
        // As in Paper, an alias whose label another command holds is dropped from the command's
        // aliases, which afterwards name only the aliases that were registered.
        for (Iterator<String> it = command.getAliases().iterator(); it.hasNext(); ) {
            String label = it.next().toLowerCase(Locale.ROOT).trim();
            known.put(prefix + ":" + label, command);
            if (known.putIfAbsent(label, command) != null) it.remove();
        }
        command.register(this);
        return free;
    }

    @Override
    public synchronized Command getCommand(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }
}
