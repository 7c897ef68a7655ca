// Stand-in for Paper's org.bukkit.command.ProxiedCommandSender: only the members NorsaRia calls.
package org.bukkit.command;

public interface ProxiedCommandSender {
}
