/*
 * Wraps one command behind a fluent builder: the caller sets aliases, permission, the player-only
 * flag, an executor and a completer, then calls register. On execution a proxied sender is swapped
 * for its player, the permission and player-only checks send configured messages, and the executor
 * runs with any exception logged and reported to the sender; execute always returns true, so
 * Bukkit never prints usage text. Tab completion filters candidates by the last argument and drops
 * the names of players the viewer cannot see.
 */
package com.norsaria.command;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * The single {@link Command} implementation used across every module.
 *
 * <p>Centralizes permission checks (with the configured no-permission message), player-only
 * enforcement, error reporting and tab completion.
 */
public final class CoreCommand extends Command {

    /**
     * Null for commands that belong to no module; register then goes straight to the plugin's
     * CommandRegistry.
     */
    private final com.norsaria.module.Module module;

    /**
     * A no-op by default, so a command registered without an executor does nothing instead of
     * failing.
     */
    private Executor executor = (sender, label, args) -> {};
    /**
     * When null, tab completion falls back to online player names.
     */
    private Completer completer;
    private boolean playerOnly;
    private List<String> defaultAliases = List.of();

    public CoreCommand(com.norsaria.module.Module module, String name) {
        super(name);
        this.module = module;
    }

    /**
     * The defaults are what CommandRegistry writes into commands.yml for a new entry; at
     * registration the live aliases are replaced by the list read from that file.
     */
    public CoreCommand aliases(String... aliases) {
        this.defaultAliases = Arrays.asList(aliases);
        setAliases(new ArrayList<>(defaultAliases));
        return this;
    }

    public CoreCommand permission(String permission) {
        setPermission(permission);
        return this;
    }

    public CoreCommand description(String description) {
        setDescription(description);
        return this;
    }

    public CoreCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    public CoreCommand executor(Executor executor) {
        this.executor = executor;
        return this;
    }

    public CoreCommand completer(Completer completer) {
        this.completer = completer;
        return this;
    }

    public CoreCommand register() {
        if (module != null) {
            module.registerCommand(this);
        } else {
            NorsaRia.get().commands().register(this);
        }
        return this;
    }

    public List<String> defaultAliases() {
        return defaultAliases;
    }

    public com.norsaria.module.Module module() {
        return module;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        NorsaRia plugin = NorsaRia.get();
        // Proxied senders run the command as their player callee.
        if (sender instanceof ProxiedCommandSender proxied
                && proxied.getCallee() instanceof Player callee) {
            // Permission and player-only checks then apply to the callee player, not to the proxy.
            sender = callee;
        }
        // A null permission lets every sender run the command.
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            Text.send(sender, plugin.getConfig().getString("messages.no-permission"));
            return true;
        }
        if (playerOnly && !(sender instanceof Player)) {
            Text.send(sender, plugin.getConfig().getString("messages.players-only"));
            return true;
        }
        // Only Exceptions are caught; Errors still propagate.
        try {
            executor.execute(sender, label, args);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Error executing /" + label, ex);
            Text.send(sender, plugin.getConfig().getString("messages.command-error"));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (getPermission() != null && !sender.hasPermission(getPermission())) return List.of();
        if (completer == null) {
            // With no arguments there is nothing to match, so nothing is suggested.
            if (args.length == 0) return List.of();
            List<String> players = players();
            // copyPartialMatches keeps case-insensitive prefix matches, e.g. "al" keeps Alice and
            // ALEX, and copies them into a new mutable list.
            return hideUnseen(sender, StringUtil.copyPartialMatches(args[args.length - 1], players, new ArrayList<>()));
        }
        List<String> options = completer.complete(sender, args);
        // A null result from the completer means no suggestions.
        if (options == null || args.length == 0) return List.of();
        return hideUnseen(sender, StringUtil.copyPartialMatches(args[args.length - 1], options, new ArrayList<>()));
    }

    /** Vanished players must never appear in any tab completion. */
    private static List<String> hideUnseen(CommandSender sender, List<String> options) {
        // Console and other non-player senders see every name; the list is the mutable copy made
        // by copyPartialMatches, so removeIf can change it.
        if (!(sender instanceof Player viewer) || options.isEmpty()) return options;
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!viewer.canSee(other)) {
                options.removeIf(option -> option.equalsIgnoreCase(other.getName()));
            }
        }
        return options;
    }

    /** Convenience for subcommand completions. */
    public static List<String> players() {
        // Returns an unmodifiable list, so callers must copy it before changing it, as tabComplete
        // does through copyPartialMatches.
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    @FunctionalInterface
    public interface Executor {
        void execute(CommandSender sender, String label, String[] args);
    }

    @FunctionalInterface
    public interface Completer {
        List<String> complete(CommandSender sender, String[] args);
    }
}
