/*
 * Parses /crate arguments and sends each subcommand to a handler that checks its arguments,
 * reports problems through module messages, then acts through the module's key store, crate
 * service, block store and displays. execute checks module.isAdmin before any admin subcommand
 * runs, so those handlers assume the permission. Key lookups that finish later hand their results
 * to the main server thread through the scheduler before they touch players or send output.
 * complete follows the same argument positions to offer tab suggestions.
 */
package com.norsaria.modules.crates;

import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Executes the {@code /crate} command tree. */
final class CrateCommand {

    private static final List<String> PLAYER_SUBS = List.of("help", "preview", "keys", "use");
    private static final List<String> ADMIN_SUBS = List.of(
            "give", "giveall", "take", "open", "set", "remove", "list", "animation");
    /**
     * Lowercase enum names, used both in messages and as tab suggestions for the animation
     * argument.
     */
    private static final List<String> ANIMATIONS = Arrays.stream(AnimationType.values())
            .map(a -> a.name().toLowerCase(Locale.ROOT)).toList();
    private static final List<String> KEY_TYPES = List.of("physical", "virtual");
    /**
     * Suggested values only; amount() accepts any whole number from 1 to 10000.
     */
    private static final List<String> AMOUNTS = List.of("1", "5", "10", "64");

    private final CratesModule module;

    CrateCommand(CratesModule module) {
        this.module = module;
    }

    /**
     * Unknown subcommands fall through to help. Player subcommands do their own checks, such as
     * the core.crates.use permission in use.
     */
    void execute(CommandSender sender, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender, label);
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Admin subcommands are refused here, before dispatch, so a non-admin never reaches their
        // handlers.
        if (ADMIN_SUBS.contains(sub) && !module.isAdmin(sender)) {
            module.msg(sender, "no-permission");
            return;
        }
        switch (sub) {
            case "preview" -> preview(sender, args);
            case "keys" -> keys(sender, args);
            case "use" -> use(sender, args);

            case "give" -> give(sender, args);
            case "giveall" -> giveAll(sender, args);
            case "take" -> take(sender, args);
            case "open" -> open(sender, args);
            case "set" -> set(sender, args);
            case "remove" -> remove(sender);
            case "list" -> list(sender);
            case "animation" -> animation(sender, args);
            default -> help(sender, label);
        }
    }

    // -- subcommands -----------------------------------------------------------------

    private void animation(CommandSender sender, String[] args) {
        Crate crate = crate(sender, args, 1, "/crate animation <crate> <" + String.join("|", ANIMATIONS) + ">");
        if (crate == null) return;
        // With only a crate given, the current animation and the valid choices are shown and
        // nothing changes.
        if (args.length < 3) {
            module.msg(sender, "animation-current",
                    Text.ph("crate", crate.name()),
                    Text.ph("animation", crate.animation().name().toLowerCase(Locale.ROOT)),
                    Text.ph("animations", String.join(", ", ANIMATIONS)));
            return;
        }
        AnimationType type = AnimationType.parse(args[2], null);
        if (type == null) {
            module.msg(sender, "animation-unknown", Text.ph("input", args[2]),
                    Text.ph("animations", String.join(", ", ANIMATIONS)));
            return;
        }

        // Persist under the crate's own key (ids are lowercased on load), then reload the crates.
        String key = module.config().getConfigurationSection("crates").getKeys(false).stream()
                .filter(crate.id()::equalsIgnoreCase).findFirst().orElse(crate.id());
        // reloadCrates must follow the save so registry crates pick up the new animation; the
        // local crate object is only used for its name afterwards.
        module.config().set("crates." + key + ".animation", type.name());
        module.saveConfig();
        module.reloadCrates();

        module.msg(sender, "animation-set", Text.ph("crate", crate.name()),
                Text.ph("animation", type.name().toLowerCase(Locale.ROOT)));
        // World animations get an extra hint message after the confirmation.
        if (type.isWorld()) module.msg(sender, "animation-world-hint");
        if (sender instanceof Player player) Fx.sound(player, "block.note_block.chime", 1f, 1.4f);
    }

    private void preview(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) return;
        Crate crate = crate(sender, args, 1, "/crate preview <crate>");
        if (crate != null) new PreviewMenu(module, player, crate).open();
    }

    private void use(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) return;
        if (!player.hasPermission("core.crates.use")) {
            module.msg(player, "no-permission");
            return;
        }
        Crate crate = crate(sender, args, 1, "/crate use <crate>");
        if (crate != null) module.service().openWithKey(player, crate, null, null);
    }

    private void keys(CommandSender sender, String[] args) {
        OfflinePlayer target;
        // A non-admin who passes a name still gets their own keys, because the argument is ignored
        // unless the sender is an admin.
        if (args.length >= 2 && module.isAdmin(sender)) {
            target = offline(sender, args[1]);
            if (target == null) return;
        } else {
            if (!(sender instanceof Player self)) {
                usage(sender, "/crate keys <player>");
                return;
            }
            target = self;
        }
        // If the stored profile has no name, the name the sender typed is shown instead.
        String name = target.getName() == null ? args[1] : target.getName();
        // Captured now so the later callback can count inventory keys without another lookup.
        Player onlineTarget = target.getPlayer();

        // The virtual-key fetch may finish off the main thread, so all messaging and inventory
        // counting is moved back onto it with runTask.
        module.keys().fetch(target.getUniqueId()).thenAccept(keys -> Bukkit.getScheduler().runTask(module.plugin(), () -> {
            module.msg(sender, "keys-header", Text.ph("player", name));
            boolean any = false;
            for (Crate crate : module.registry().crates()) {
                // A crate missing from the fetched map counts as zero virtual keys; crates with
                // zero of both kinds are left out of the listing.
                int virtu = keys.getOrDefault(crate.id(), 0);
                // Physical keys can only be counted while the target is online.
                int phys = onlineTarget != null && onlineTarget.isOnline() ? module.service().countPhysical(onlineTarget, crate) : 0;
                if (virtu <= 0 && phys <= 0) continue;
                any = true;
                Text.sendPlain(sender, module.raw("keys-line"),
                        Text.ph("crate", crate.name()), Text.ph("virtual", virtu), Text.ph("physical", phys));
            }
            if (!any) Text.sendPlain(sender, module.raw("keys-none"));
            if (sender instanceof Player self) Sfx.of(module.config(), "sounds.click").play(self);
        }));
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/crate give <player> <crate> [amount] [physical|virtual]");
            return;
        }
        Crate crate = crate(sender, args, 2, null);
        if (crate == null) return;
        // amount() has already sent the error message when it returns -1, so the handler only
        // needs to stop.
        int amount = amount(sender, args, 3);
        if (amount <= 0) return;
        boolean virtual = virtual(args, 4);
        // Looked up before the branch because both the physical path and the final received()
        // notice need the online player.
        Player online = Bukkit.getPlayerExact(args[1]);

        // Virtual keys can go to an offline player known to the server cache; physical keys need
        // an online inventory.
        if (virtual) {
            OfflinePlayer target = online != null ? online : offline(sender, args[1]);
            if (target == null) return;
            module.keys().add(target.getUniqueId(), crate.id(), amount);
        } else {
            if (online == null) {
                module.msg(sender, "player-offline-physical", Text.ph("player", args[1]));
                return;
            }
            module.service().givePhysicalKeys(online, crate, amount);
        }
        module.msg(sender, "keys-given", Text.ph("amount", amount), Text.ph("crate", crate.name()),
                Text.ph("player", args[1]), Text.ph("type", virtual ? "virtual" : "physical"));
        // Only an online recipient is told and played the key sound; offline virtual grants are
        // silent.
        if (online != null) received(online, crate, amount);
    }

    private void giveAll(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/crate giveall <crate> [amount] [physical|virtual]");
            return;
        }
        Crate crate = crate(sender, args, 1, null);
        if (crate == null) return;
        int amount = amount(sender, args, 2);
        if (amount <= 0) return;
        boolean virtual = virtual(args, 3);
        int count = 0;
        // Only players online at this moment are counted and given keys; count is the number of
        // recipients, not the number of keys.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (virtual) module.keys().add(player.getUniqueId(), crate.id(), amount);
            else module.service().givePhysicalKeys(player, crate, amount);
            received(player, crate, amount);
            count++;
        }
        module.msg(sender, "keys-given-all",
                Text.ph("amount", amount), Text.ph("crate", crate.name()), Text.ph("count", count));
    }

    private void take(CommandSender sender, String[] args) {
        if (args.length < 3) {
            usage(sender, "/crate take <player> <crate> [amount]");
            return;
        }
        OfflinePlayer target = offline(sender, args[1]);
        // The crate is resolved only after the player is found, so a bad player name produces just
        // one error message.
        Crate crate = target == null ? null : crate(sender, args, 2, null);
        if (target == null || crate == null) return;
        int amount = amount(sender, args, 3);
        if (amount <= 0) return;
        UUID uuid = target.getUniqueId();
        // takeAnywhere reports how many it removed; e.g. amount 5 with 2 taken from the key store
        // leaves 3 to take from the inventory of an online target.
        module.keys().takeAnywhere(uuid, crate.id(), amount).thenAccept(taken ->
                Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    // Top up from physical keys if the first take fell short.
                    int removed = taken;
                    // The player is looked up again when the result arrives, so someone who logged
                    // off in the meantime loses no inventory keys and the reported total is lower.
                    Player online = Bukkit.getPlayer(uuid);
                    if (removed < amount && online != null) {
                        removed += module.service().takePhysical(online, crate, amount - removed);
                    }
                    module.msg(sender, "keys-taken",
                            Text.ph("amount", removed), Text.ph("crate", crate.name()), Text.ph("player", args[1]));
                }));
    }

    private void open(CommandSender sender, String[] args) {
        Crate crate = crate(sender, args, 1, "/crate open <crate> [player]");
        if (crate == null) return;

        Player actor;
        if (args.length >= 3) {
            actor = Bukkit.getPlayerExact(args[2]);
            if (actor == null) {
                // This message comes from the plugin's main config, not the module config that
                // module.msg reads.
                Text.send(sender, module.plugin().getConfig().getString("messages.player-not-found"), Text.ph("player", args[2]));
                return;
            }
        } else if (sender instanceof Player self) {
            actor = self;
        } else {
            usage(sender, "/crate open <crate> <player>");
            return;
        }
        // start runs only when canStart allows it; the sender is told only when opening for
        // someone else.
        if (module.service().canStart(actor, crate, null)) {
            module.service().start(actor, crate, null);
            if (actor != sender) {
                module.msg(sender, "opened-for", Text.ph("crate", crate.name()), Text.ph("player", actor.getName()));
            }
        }
    }

    private void set(CommandSender sender, String[] args) {
        Player player = player(sender);
        if (player == null) return;
        Crate crate = crate(sender, args, 1, "/crate set <crate>");
        if (crate == null) return;

        // Only a solid block within 6 blocks counts; setting an existing crate block replaces its
        // crate id, since the store is a map.
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType().isAir()) {
            module.msg(sender, "look-at-block");
            return;
        }
        BlockKey key = BlockKey.of(target);
        module.blocks().set(key, crate.id());
        // The display is refreshed after the store changes, so it reads the new crate id.
        module.displays().refresh(key);
        module.msg(sender, "crate-set", Text.ph("crate", crate.name()));
        Sfx.of(module.config(), "sounds.success").play(player);
        // The particles appear 0.6 above the block centre, roughly over its top face.
        Fx.burst(key.center().add(0, 0.6, 0), Particle.HAPPY_VILLAGER, 25, 0.2);
    }

    private void remove(CommandSender sender) {
        Player player = player(sender);
        if (player == null) return;
        Block target = player.getTargetBlockExact(6);
        BlockKey key = target == null ? null : BlockKey.of(target);
        // The busy check comes before removal so a crate in use stays registered. The message then
        // says busy, or not-a-crate when there is no target or the block is not a crate.
        if (key == null || module.service().isBusy(key) || !module.blocks().remove(key)) {
            module.msg(sender, key != null && module.service().isBusy(key) ? "crate-busy-admin" : "not-a-crate");
            return;
        }
        module.displays().remove(key);
        module.msg(sender, "crate-removed");
        Sfx.of(module.config(), "sounds.success").play(player);
    }

    private void list(CommandSender sender) {
        module.msg(sender, "list-header", Text.ph("count", module.registry().crates().size()));
        Map<BlockKey, String> blocks = module.blocks().all();
        for (Crate crate : module.registry().crates()) {
            // Counts placed blocks by exact id match, scanning every placed block once per crate.
            long placed = blocks.values().stream().filter(crate.id()::equals).count();
            Text.sendPlain(sender, module.raw("list-line"),
                    Text.ph("crate", crate.name()), Text.ph("id", crate.id()),
                    Text.ph("rewards", crate.rewards().size()),
                    Text.ph("animation", crate.animation().name()),
                    Text.ph("blocks", placed));
        }
    }

    // -- helpers ---------------------------------------------------------------------

    private void help(CommandSender sender, String label) {
        for (String line : module.config().getStringList("messages.help")) {
            Text.sendPlain(sender, line, Text.ph("label", label));
        }
        if (module.isAdmin(sender)) {
            for (String line : module.config().getStringList("messages.help-admin")) {
                Text.sendPlain(sender, line, Text.ph("label", label));
            }
        }
    }

    private Player player(CommandSender sender) {
        if (sender instanceof Player p) return p;
        Text.send(sender, module.plugin().getConfig().getString("messages.players-only"));
        return null;
    }

    /** Resolves the crate argument; on a missing arg, prints usage plus the crate list. */
    private Crate crate(CommandSender sender, String[] args, int index, String usage) {
        // When usage is null only the crate list is printed; give, giveall and take pass null
        // because they have already checked the argument count.
        if (args.length <= index) {
            if (usage != null) usage(sender, usage);
            module.msg(sender, "crate-list", Text.ph("crates", String.join(", ", module.registry().ids())));
            return null;
        }
        Crate crate = module.registry().get(args[index]);
        if (crate == null) module.msg(sender, "unknown-crate", Text.ph("crate", args[index]));
        return crate;
    }

    private OfflinePlayer offline(CommandSender sender, String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        // Only players the server has cached by name are found, so a name never seen here gives
        // player-not-found.
        OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(name);
        if (off == null) {
            Text.send(sender, module.plugin().getConfig().getString("messages.player-not-found"), Text.ph("player", name));
        }
        return off;
    }

    /** Parses the optional amount argument; returns -1 on a bad value. */
    private int amount(CommandSender sender, String[] args, int index) {
        // A missing argument means one key. Values such as "0", "abc" or "20000" send
        // invalid-amount and return -1.
        if (args.length <= index) return 1;
        try {
            int amount = Integer.parseInt(args[index]);
            if (amount >= 1 && amount <= 10_000) return amount;
        } catch (NumberFormatException ignored) {
        }
        module.msg(sender, "invalid-amount", Text.ph("input", args[index]));
        return -1;
    }

    /** {@code true} when the key-type argument selects virtual keys. */
    private boolean virtual(String[] args, int index) {
        // An explicit argument wins over settings.default-key-type. Any value other than "virtual"
        // in any case, e.g. "Physical" or "x", means physical keys.
        String raw = args.length > index ? args[index] : module.config().getString("settings.default-key-type", "physical");
        return "virtual".equalsIgnoreCase(raw);
    }

    private void received(Player player, Crate crate, int amount) {
        module.msg(player, "keys-received", Text.ph("amount", amount), Text.ph("crate", crate.name()));
        Sfx.of(module.config(), "sounds.key-received").play(player);
    }

    private void usage(CommandSender sender, String usage) {
        module.msg(sender, "usage", Text.ph("usage", usage));
    }

    // -- tab completion --------------------------------------------------------------

    List<String> complete(CommandSender sender, String[] args) {
        // Suggestions are full lists for each position and are not filtered by what has been
        // typed.
        boolean admin = module.isAdmin(sender);
        if (args.length == 1) {
            List<String> options = new ArrayList<>(PLAYER_SUBS);
            if (admin) options.addAll(ADMIN_SUBS);
            return options;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Non-admins get nothing after an admin subcommand; "help" is a player subcommand but
        // still falls to the empty default below.
        if (!admin && !PLAYER_SUBS.contains(sub)) return List.of();

        List<String> crates = module.registry().ids();
        List<String> players = CoreCommand.players();
        return switch (sub) {
            case "preview", "use", "set" -> args.length == 2 ? crates : List.of();
            case "open" -> args.length == 2 ? crates : args.length == 3 ? players : List.of();
            case "give", "take" -> switch (args.length) {
                case 2 -> players;
                case 3 -> crates;
                case 4 -> AMOUNTS;
                // take has no key-type argument, so only give offers key types at the fifth
                // position.
                case 5 -> sub.equals("give") ? KEY_TYPES : List.of();
                default -> List.of();
            };
            case "giveall" -> switch (args.length) {
                case 2 -> crates;
                case 3 -> AMOUNTS;
                case 4 -> KEY_TYPES;
                default -> List.of();
            };
            // Player names are suggested only to admins, since keys ignores the name argument for
            // everyone else.
            case "keys" -> args.length == 2 && admin ? players : List.of();
            case "animation" -> args.length == 2 ? crates : args.length == 3 ? ANIMATIONS : List.of();
            default -> List.of();
        };
    }
}
