// Stand-in for Paper's org.bukkit.command.CommandMap: only the members NorsaRia calls.
package org.bukkit.command;

public interface CommandMap {
}
