/*
 * Provides the single root command and its admin panel, and routes every call to a built-in action
 * or to a module-registered sub-command. The constructor registers the root with execute and
 * complete as its handlers. Modules add and remove entries in the shared subs map, which execute,
 * complete and help all read. Built-in names are matched before that map, so a module entry under
 * the same name is never reached. The panel rebuilds itself after each click by calling openPanel
 * again.
 */
package com.norsaria.command;

import com.norsaria.NorsaRia;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The single /core command. Owns `reload`, `version`, `modules` and the
 * admin GUI, and lets modules register their own sub-commands so every module
 * command hangs off one root.
 */
public final class MainCommand {

    private final NorsaRia plugin;
    /**
     * Keyed by lower-cased name; insertion order is kept, so help and tab completion list module
     * sub-commands in the order they were added.
     */
    private final Map<String, Sub> subs = new LinkedHashMap<>();

    public MainCommand(NorsaRia plugin) {
        this.plugin = plugin;
        // Every invocation of the root or its aliases reaches execute and complete below.
        new CoreCommand(null, "core")
                .aliases("cots", "smpcore", "norsaria")
                .description("NorsaRia main command")
                .executor(this::execute)
                .completer(this::complete)
                .register();
    }

    /** Registers {@code /core <name>} handled by a module. */
    public void addSub(String name, String permission, CoreCommand.Executor executor,
                       CoreCommand.Completer completer) {
        // Lower-casing matches execute and complete, which lower-case args[0] before lookup;
        // adding a name that already exists replaces the earlier entry.
        subs.put(name.toLowerCase(Locale.ROOT), new Sub(permission, executor, completer));
    }

    public void removeSub(String name) {
        subs.remove(name.toLowerCase(Locale.ROOT));
    }

    /**
     * With no arguments, a player holding core.admin gets the panel and anyone else gets help; an
     * unknown first argument also falls back to help.
     */
    private void execute(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player && player.hasPermission("core.admin")) {
                openPanel(player);
            } else help(sender, label);
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                if (!admin(sender)) return;
                // reloadAll returns the elapsed milliseconds, which fill the time placeholder in
                // the configured message.
                long ms = plugin.reloadAll();
                Text.send(sender, plugin.getConfig().getString("messages.reloaded"),
                        Text.ph("time", ms));
            }
            // Shows enabled modules over all modules, for example 3/5, with no permission check.
            case "version", "ver" -> Text.send(sender,
                    "<gray>NorsaRia <white>v" + plugin.getPluginMeta().getVersion()
                    + "</white> <dark_gray>• <gray>" + plugin.modules().all().stream()
                    .filter(com.norsaria.module.Module::isEnabled).count() + "/"
                    + plugin.modules().all().size() + " modules active <dark_gray>• <gray>by <white>"
                    + authors());
            case "modules", "panel" -> {
                if (!admin(sender)) return;
                // Consoles cannot open an inventory, so they get the text list instead.
                if (sender instanceof Player player) openPanel(player);
                else listModules(sender);
            }
            case "help" -> help(sender, label);
            default -> {
                Sub sub = subs.get(args[0].toLowerCase(Locale.ROOT));
                if (sub == null) { help(sender, label); return; }
                // A null permission means the sub-command is open to every sender.
                if (sub.permission() != null && !sender.hasPermission(sub.permission())) {
                    Text.send(sender, plugin.getConfig().getString("messages.no-permission"));
                    return;
                }
                // Drops the sub-command name: "/core warp set home" passes rest = [set, home] and
                // the label "core warp", where core is whichever alias was typed.
                String[] rest = new String[args.length - 1];
                System.arraycopy(args, 1, rest, 0, rest.length);
                sub.executor().execute(sender, label + " " + args[0].toLowerCase(Locale.ROOT), rest);
            }
        }
    }

    /**
     * Sends the no-permission message itself on denial, so callers only need to return.
     */
    private boolean admin(CommandSender sender) {
        if (sender.hasPermission("core.admin")) return true;
        Text.send(sender, plugin.getConfig().getString("messages.no-permission"));
        return false;
    }

    /**
     * The first argument offers built-ins plus each sub-command the sender may use, without
     * filtering by the typed prefix. Later arguments go to that sub-command's completer with its
     * name removed; an unknown name or a missing completer gives an empty list.
     */
    private List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("help", "version"));
            if (sender.hasPermission("core.admin")) options.addAll(List.of("reload", "modules"));
            subs.forEach((name, sub) -> {
                if (sub.permission() == null || sender.hasPermission(sub.permission())) {
                    options.add(name);
                }
            });
            return options;
        }
        Sub sub = subs.get(args[0].toLowerCase(Locale.ROOT));
        if (sub != null && sub.completer() != null) {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            return sub.completer().complete(sender, rest);
        }
        return List.of();
    }

    private String authors() {
        return SmallCaps.keep(String.join(", ", plugin.getPluginMeta().getAuthors()));
    }

    /**
     * Lists only commands the sender may run, using the alias they typed as the label.
     */
    private void help(CommandSender sender, String label) {
        Text.sendPlain(sender, "<gradient:#a855f7:#ec4899><b>CORE OF THE SMP</b></gradient> "
                + "<dark_gray>» <gray>v" + plugin.getPluginMeta().getVersion()
                + " <dark_gray>• <gray>by <white>" + authors());
        Text.sendPlain(sender, " <white>/" + label + " version</white> <dark_gray>- <gray>Plugin info");
        if (sender.hasPermission("core.admin")) {
            Text.sendPlain(sender, " <white>/" + label + "</white> <dark_gray>- <gray>Open the admin panel");
            Text.sendPlain(sender, " <white>/" + label + " reload</white> <dark_gray>- <gray>Reload every config");
        }
        subs.forEach((name, sub) -> {
            if (sub.permission() == null || sender.hasPermission(sub.permission())) {
                Text.sendPlain(sender, " <white>/" + label + " " + name);
            }
        });
    }

    /**
     * Green or red dot marks whether each module is enabled.
     */
    private void listModules(CommandSender sender) {
        for (com.norsaria.module.Module module : plugin.modules().all()) {
            Text.sendPlain(sender, (module.isEnabled() ? " <green>●" : " <red>●")
                    + " <white>" + module.displayName() + " <dark_gray>(" + module.id() + ")");
        }
    }

    /** The admin panel: toggles modules, reloads, shows status. */
    public void openPanel(Player player) {
        List<com.norsaria.module.Module> modules = new ArrayList<>(plugin.modules().all());
        // One header row and one footer row surround the module rows; (n + 8) / 9 rounds n / 9 up.
        // For 10 modules that is 2 + 2 = 4 rows; for 0 it is 2, raised to 3; for 40 it is 7,
        // capped at 6.
        int rows = Math.min(6, Math.max(3, (modules.size() + 8) / 9 + 2));
        Gui gui = new Gui(rows, "<gradient:#a855f7:#ec4899><b>Core Panel</b></gradient>");
        gui.fill(ItemBuilder.pane(Material.BLACK_STAINED_GLASS_PANE));

        // Slot 4 is the centre of the header row.
        gui.set(4, ItemBuilder.of(Material.NETHER_STAR)
                .name("<gradient:#a855f7:#ec4899><b>CORE OF THE SMP</b></gradient>")
                .lore("<gray>Version: <white>" + plugin.getPluginMeta().getVersion(),
                        "<gray>Author: <white>" + authors(),
                        "<gray>Modules active: <white>" + modules.stream()
                                .filter(com.norsaria.module.Module::isEnabled).count()
                                + "/" + modules.size(),
                        "",
                        "<yellow>Click a module to toggle it.",
                        "<yellow>Changes are saved to modules.yml.")
                .glow().build());

        // Module icons start at the first slot of the second row.
        int slot = 9;
        for (com.norsaria.module.Module module : modules) {
            // Stops before the footer row, so modules beyond the available middle slots get no
            // icon.
            if (slot >= rows * 9 - 9) break;
            boolean on = module.isEnabled();
            gui.set(slot++, ItemBuilder.of(module.icon())
                    .name((on ? "<green>" : "<red>") + "<b>" + module.displayName() + "</b>")
                    .lore("<gray>" + module.description(),
                            "",
                            "<gray>Status: " + (on ? "<green><b>ENABLED" : "<red><b>DISABLED"),
                            "<dark_gray>modules/" + module.id() + ".yml",
                            "",
                            on ? "<red>Click to disable" : "<green>Click to enable")
                    .meta(meta -> meta.setEnchantmentGlintOverride(on))
                    .build(), event -> {
                // The sound reads the state after toggling, and reopening rebuilds every icon with
                // the new status.
                plugin.modules().setEnabled(module, !module.isEnabled());
                Fx.sound(player, module.isEnabled()
                        ? "block.beacon.activate" : "block.beacon.deactivate", 1f, 1.2f);
                openPanel(player);
            });
        }

        // First slot of the footer row; offsets 3 and 5 sit on either side of its centre.
        int bottom = rows * 9 - 9;
        gui.set(bottom + 3, ItemBuilder.of(Material.LIME_DYE)
                .name("<green><b>Reload everything</b>")
                .lore("<gray>Reloads config.yml, commands.yml", "<gray>and every module config.")
                .build(), event -> {
            long ms = plugin.reloadAll();
            Text.send(player, plugin.getConfig().getString("messages.reloaded"),
                    Text.ph("time", ms));
            Fx.sound(player, "entity.player.levelup", 1f, 1.5f);
            // Reopening makes the panel show any module changes the reload made.
            openPanel(player);
        });
        gui.set(bottom + 5, ItemBuilder.of(Material.BARRIER)
                .name("<red><b>Close</b>").build(), event -> player.closeInventory());

        gui.open(player);
        // Played after opening so the sound accompanies the shown panel.
        Fx.sound(player, "block.chest.open", 0.6f, 1.4f);
    }

    /**
     * A null permission lets any sender run, complete and see the sub-command in help; a null
     * completer gives no suggestions past its name.
     */
    public record Sub(String permission, CoreCommand.Executor executor,
                      CoreCommand.Completer completer) {}
}
