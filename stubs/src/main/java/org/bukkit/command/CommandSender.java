// Stand-in for Paper's org.bukkit.command.CommandSender: only the members NorsaRia calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Who runs a command: a player or the console. */
public interface CommandSender extends Audience, Permissible {

    /** Sends legacy text (section-sign colour codes). */
    void sendMessage(String message);

    String getName();
}
