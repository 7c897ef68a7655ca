// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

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
        for (String alias : command.getAliases()) {
            String label = alias.toLowerCase(Locale.ROOT).trim();
            known.put(prefix + ":" + label, command);
            known.putIfAbsent(label, command);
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
