// Stand-in for Paper's org.bukkit.command.CommandSender: only the members NorsaRia calls.
package org.bukkit.command;

public interface CommandSender {
}
