// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: only the members NorsaRia calls.
package org.bukkit.command;

public interface ConsoleCommandSender {
}
