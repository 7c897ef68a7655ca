// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: only the members NorsaRia calls.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
