/*
 * Turns /kit arguments into actions. The first argument names a subcommand, and anything
 * unrecognised is treated as a kit id to claim. Admin subcommands are gated once, before dispatch.
 * Each handler falls back to help when arguments are missing, then resolves the player or kit
 * through helpers that message the sender and return null on failure, and only then calls into
 * KitsModule. complete() follows the same argument positions for tab completion.
 */
package com.norsaria.modules.kits;

import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /kit}: no arguments opens the menu, {@code /kit <kit>} claims,
 * {@code preview <kit>} shows the items; admins also create, delete, set, give and reset.
 */
final class KitCommand {

    /**
     * Used both for the permission gate in execute and for the admin entries offered in
     * completion.
     */
    private static final List<String> ADMIN_SUBS = List.of("create", "delete", "set", "give", "reset");

    private final KitsModule module;
    private final KitsMenu menu;

    KitCommand(KitsModule module, KitsMenu menu) {
        this.module = module;
        this.menu = menu;
    }

    void execute(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) menu.open(player);
            else help(sender, label);
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Runs before the switch, so a non-admin typing an admin subcommand gets the no-permission
        // message. Subcommand names shadow kit ids, so a kit called "help", "preview" or an admin
        // word cannot be claimed with /kit <id>.
        if (ADMIN_SUBS.contains(sub) && !sender.hasPermission(KitsModule.ADMIN)) {
            Text.send(sender, module.plugin().getConfig().getString("messages.no-permission"));
            return;
        }
        switch (sub) {
            case "help" -> help(sender, label);
            case "preview" -> preview(sender, label, args);
            case "create" -> create(sender, label, args);
            case "delete" -> delete(sender, label, args);
            case "set" -> set(sender, label, args);
            case "give" -> give(sender, label, args);
            case "reset" -> reset(sender, label, args);
            // Anything else is read as a kit name.
            default -> claim(sender, args[0]);
        }
    }

    private void help(CommandSender sender, String label) {
        module.sendUsage(sender, "usage", label);
        if (sender.hasPermission(KitsModule.ADMIN)) module.sendUsage(sender, "usage-admin", label);
    }

    /**
     * Callers stop on null; the players-only message has already been sent by then.
     */
    private Player player(CommandSender sender) {
        if (sender instanceof Player player) return player;
        Text.send(sender, module.plugin().getConfig().getString("messages.players-only"));
        return null;
    }

    /** The named kit, or null after telling the sender it is unknown. */
    private Kit kit(CommandSender sender, String id) {
        Kit kit = module.kit(id);
        if (kit == null) module.msg(sender, "unknown-kit", Text.ph("kit", id));
        return kit;
    }

    private void notFound(CommandSender sender, String name) {
        Text.send(sender, module.plugin().getConfig().getString("messages.player-not-found"), Text.ph("player", name));
    }

    private void claim(CommandSender sender, String id) {
        Player player = player(sender);
        if (player == null) return;
        Kit kit = kit(sender, id);
        if (kit != null) module.claim(player, kit, false, true);
    }

    private void preview(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) return;
        if (args.length < 2) {
            help(sender, label);
            return;
        }
        Kit kit = kit(sender, args[1]);
        if (kit != null) menu.preview(player, kit);
    }

    /** /kit create <id>: a new data kit from everything the player carries. */
    private void create(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) return;
        if (args.length < 2) {
            help(sender, label);
            return;
        }
        // Lowercased before validation; invalid-id echoes the argument as typed.
        String id = args[1].toLowerCase(Locale.ROOT);
        if (!KitsModule.validId(id)) {
            module.msg(sender, "invalid-id", Text.ph("id", args[1]));
            return;
        }
        // Kit.create drops null and air slots, so the items count in the message is what was
        // actually kept.
        Kit kit = Kit.create(id, Arrays.asList(player.getInventory().getContents()));
        module.addKit(kit);
        module.msg(sender, "created", Text.ph("kit", id), Text.ph("items", kit.items.size()));
    }

    private void delete(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            help(sender, label);
            return;
        }
        Kit kit = kit(sender, args[1]);
        if (kit == null) return;
        // Config kits live in kits.yml and are removed there.
        if (!module.deleteKit(kit)) {
            module.msg(sender, "cannot-delete", Text.ph("kit", kit.id));
            return;
        }
        module.msg(sender, "deleted", Text.ph("kit", kit.id));
    }

    /** /kit set <kit> <setting> <value...>: the value may hold spaces (display names). */
    private void set(CommandSender sender, String label, String[] args) {
        if (args.length < 4) {
            help(sender, label);
            return;
        }
        Kit kit = kit(sender, args[1]);
        if (kit == null) return;
        // Rejoins the remaining words; "/kit set starter display-name <gold>Starter Kit" yields
        // the value "<gold>Starter Kit".
        String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        // Kit.set matches the key case-insensitively and returns false for an unknown key or an
        // unparsable value, so nothing is saved then.
        if (!kit.set(args[2], value)) {
            module.msg(sender, "invalid-setting", Text.ph("setting", args[2]), Text.ph("value", value),
                    Text.ph("settings", String.join(", ", Kit.SETTINGS)));
            return;
        }
        // Persists only after a successful change; the confirmation shows the setting key in
        // lowercase.
        module.saveKit(kit);
        module.msg(sender, "setting-set", Text.ph("kit", kit.id), Text.ph("setting", args[2].toLowerCase(Locale.ROOT)),
                Text.ph("value", value));
    }

    /** /kit give <player> <kit>: a forced give, no checks, cost or cooldown. */
    private void give(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            help(sender, label);
            return;
        }
        // Only online players resolve here, unlike reset, which looks up by UUID.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            notFound(sender, args[1]);
            return;
        }
        Kit kit = kit(sender, args[2]);
        if (kit == null) return;
        module.giveKit(target, kit.id, true);
        // The kit's display name goes in as a parsed placeholder so its markup renders, while the
        // player name is inserted plain.
        module.msg(sender, "given", Text.phParsed("kit", kit.displayName), Text.ph("player", target.getName()));
    }

    /** /kit reset <player> [kit]: clears cooldowns and one-time claims, also of offline players. */
    private void reset(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            help(sender, label);
            return;
        }
        // The messages below echo the name as typed, not a canonical name.
        UUID uuid = module.plugin().users().findUuid(args[1]);
        if (uuid == null) {
            notFound(sender, args[1]);
            return;
        }
        if (args.length < 3) {
            // A null kit id asks the module to clear usage for every kit.
            module.resetUsage(uuid, null);
            module.msg(sender, "reset-all", Text.ph("player", args[1]));
            return;
        }
        Kit kit = kit(sender, args[2]);
        if (kit == null) return;
        module.resetUsage(uuid, kit.id);
        module.msg(sender, "reset-kit", Text.ph("player", args[1]), Text.phParsed("kit", kit.displayName));
    }

    List<String> complete(CommandSender sender, String[] args) {
        boolean admin = sender.hasPermission(KitsModule.ADMIN);
        List<String> ids = module.kits().stream().map(kit -> kit.id).toList();
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            // The first argument offers every kit id plus "preview", and admin subcommands only to
            // admins; "help" is not suggested.
            List<String> options = new ArrayList<>(ids);
            options.add("preview");
            if (admin) options.addAll(ADMIN_SUBS);
            return options;
        }
        // Non-admins get no suggestions past an admin subcommand, matching the gate in execute.
        if (ADMIN_SUBS.contains(sub) && !admin) return List.of();
        if (args.length == 2) {
            return switch (sub) {
                case "preview", "delete", "set" -> ids;
                case "give", "reset" -> KitsModule.players();
                default -> List.of();
            };
        }
        // Third position: setting keys for set, kit ids after a player name for give and reset.
        if (args.length == 3) {
            return switch (sub) {
                case "set" -> Kit.SETTINGS;
                case "give", "reset" -> ids;
                default -> List.of();
            };
        }
        return List.of();
    }
}
