// Stand-in for Paper's org.bukkit.command.CommandMap: only the members NorsaRia calls.
package org.bukkit.command;

import java.util.Map;

/** The server's commands by label. */
public interface CommandMap {

    /**
     * Registers {@code command} under {@code fallbackPrefix:name}, and under its name and aliases
     * where those labels are free. Returns whether the plain name was free.
     */
    boolean register(String fallbackPrefix, Command command);

    /** The command behind a label, or null. */
    Command getCommand(String label);

    /** Every label (plain and {@code prefix:name}) and its command; the map is live and mutable. */
    Map<String, Command> getKnownCommands();
}
