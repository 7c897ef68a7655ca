// Stand-in for Paper's org.bukkit.command.Command: only the members NorsaRia calls.
package org.bukkit.command;

public abstract class Command {
}
