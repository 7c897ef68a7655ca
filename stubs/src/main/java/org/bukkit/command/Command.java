// Stand-in for Paper's org.bukkit.command.Command: only the members NorsaRia calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command with a name, aliases and an optional permission. */
public abstract class Command {

    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";
    private CommandMap map;

    protected Command(String name) {
        this.name = name;
    }

    /** Runs the command; returns false when the usage should be shown. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Suggestions for the last argument; none unless a subclass offers some. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    /** Whether the sender holds this command's permission (none needed when it has none). */
    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    /** Ties the command to a map; false when it already belongs to another one. */
    public boolean register(CommandMap commandMap) {
        if (map != null && map != commandMap) return false;
        map = commandMap;
        return true;
    }

    /** Unties the command from its map; the labels stay in the map's known commands. */
    public boolean unregister(CommandMap commandMap) {
        if (map != commandMap) return false;
        map = null;
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
