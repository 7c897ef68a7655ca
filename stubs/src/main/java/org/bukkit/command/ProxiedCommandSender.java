// Stand-in for Paper's org.bukkit.command.ProxiedCommandSender: only the members NorsaRia calls.
package org.bukkit.command;

/** A sender running a command on behalf of another ({@code /execute as}). */
public interface ProxiedCommandSender extends CommandSender {

    /** The sender the command runs as. */
    CommandSender getCallee();
}
