/*
 * Handles the /stacker admin command: execute lower-cases the first argument and routes it to
 * reload, info, clear or give, while complete offers tab suggestions based on how many words have
 * been typed so far. Every branch reads state and settings through the owning StackerModule, which
 * supplies its mob, item and spawner stackers, merge counters, config and message helpers, so the
 * module must be enabled before either method runs. Malformed numbers and names are caught and
 * answered with a configured message instead of being thrown.
 */
package com.norsaria.modules.stacker;

import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** {@code /stacker} — admin introspection, mass clear and spawner give. */
final class StackerCommand {

    /**
     * First-argument suggestions; execute also accepts give as an alias, but it is left out here.
     */
    private static final List<String> SUBS = List.of("reload", "info", "clear", "givespawner");

    private final StackerModule module;

    StackerCommand(StackerModule module) {
        this.module = module;
    }

    /** Dispatches {@code /stacker <sub>}. */
    void execute(CommandSender sender, String label, String[] args) {
        // With no subcommand, usage is shown with the label the sender actually typed, so an alias
        // such as stackers appears in the hint.
        if (args.length == 0) {
            module.msg(sender, "usage", Text.ph("label", label));
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // Wall-clock milliseconds around the reload; the elapsed value fills the time
                // placeholder of the reloaded message.
                long start = System.currentTimeMillis();
                module.reloadSettings();
                module.msg(sender, "reloaded", Text.ph("time", System.currentTimeMillis() - start));
            }
            case "info" -> info(sender);
            case "clear" -> clear(sender, label, args);
            case "givespawner", "give" -> give(sender, label, args);
            default -> module.msg(sender, "usage", Text.ph("label", label));
        }
    }

    private void info(CommandSender sender) {
        // Only players get the readouts for the targeted spawner and mob; console still receives
        // the global totals below.
        if (sender instanceof Player player) {
            // Reaches up to six blocks; a spawner with no stored data still reports amount 1 and
            // tracked no, because data is null.
            Block target = player.getTargetBlockExact(6);
            if (target != null && target.getType() == Material.SPAWNER) {
                // Null here means the spawner has no mob type, shown as Empty.
                EntityType type = SpawnerStacker.typeAt(target);
                SpawnerData data = module.spawners().get(target);
                module.msg(sender, "info-spawner",
                        Text.phParsed("type", type == null ? "Empty" : module.mobName(type)),
                        Text.ph("amount", data == null ? 1 : data.amount()),
                        Text.ph("max", module.spawners().maxStack()),
                        Text.ph("tracked", data != null ? "yes" : "no"));
            }
            // Entities are searched up to eight blocks, further than the block check, and only
            // ones the mob stacker manages are reported.
            Entity aimed = player.getTargetEntity(8);
            if (aimed != null && module.mobs().managed(aimed)) {
                module.msg(sender, "info-mob", Text.phParsed("mob", module.mobName(aimed.getType())),
                        Text.ph("count", module.mobs().count(aimed)), Text.ph("max", module.mobs().maxStack()));
            }
        }
        // By the placeholder mapping, index 0 holds the number of stacks or piles and index 1 the
        // number of individual mobs or items.
        long[] m = module.mobs().totals();
        long[] i = module.items().totals();
        module.msg(sender, "info",
                Text.ph("spawners", module.spawners().tracked()),
                Text.ph("stacks", StackerModule.number(m[0])), Text.ph("mobs", StackerModule.number(m[1])),
                Text.ph("piles", StackerModule.number(i[0])), Text.ph("items", StackerModule.number(i[1])),
                Text.ph("mob_merges", StackerModule.number(module.mobMerges().get())),
                Text.ph("item_merges", StackerModule.number(module.itemMerges().get())));
    }

    private void clear(CommandSender sender, String label, String[] args) {
        // Clearing is centred on the sender's location, so console is refused with the plugin-wide
        // players-only message instead of a module message.
        if (!(sender instanceof Player player)) {
            Text.send(sender,
                    module.plugin().getConfig().getString("messages.players-only"));
            return;
        }
        if (args.length < 2) {
            module.msg(sender, "clear-usage", Text.ph("label", label));
            return;
        }
        double radius;
        try {
            radius = Double.parseDouble(args[1]);
        } catch (NumberFormatException invalid) {
            // A non-numeric radius becomes -1 so it gets the same invalid-radius reply as zero or
            // negative values.
            radius = -1;
        }
        // The upper bound defaults to 256; with that default a radius of 300 is rejected, and the
        // max is shown truncated to an int.
        double max = module.config().getDouble("commands.max-clear-radius", 256);
        if (radius <= 0 || radius > max) {
            module.msg(sender, "invalid-radius", Text.ph("max", (int) max));
            return;
        }
        // Scope defaults to mobs: mobs clears only mobs, items only items, all both, and the
        // skipped kind is reported as 0.
        String scope = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "mobs";
        if (!List.of("mobs", "items", "all").contains(scope)) {
            module.msg(sender, "clear-usage", Text.ph("label", label));
            return;
        }
        long mobs = scope.equals("items") ? 0 : module.mobs().clear(player.getLocation(), radius);
        long items = scope.equals("mobs") ? 0 : module.items().clear(player.getLocation(), radius);
        module.msg(sender, "cleared", Text.ph("mobs", StackerModule.number(mobs)),
                Text.ph("items", StackerModule.number(items)), Text.ph("radius", args[1]));
        module.sound(player, "success");
    }

    /** {@code /stacker givespawner <player> <type> [amount]}. */
    private void give(CommandSender sender, String label, String[] args) {
        // Player and type are required; the amount is optional and defaults to 1.
        if (args.length < 3) {
            module.msg(sender, "give-usage", Text.ph("label", label));
            return;
        }
        // Matches the exact name of an online player only.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            Text.send(sender, module.plugin().getConfig().getString("messages.player-not-found"),
                    Text.ph("player", args[1]));
            return;
        }
        EntityType type = parseType(args[2]);
        // Types that parseType resolves but the spawner stacker disallows get the same
        // invalid-type reply as unknown names.
        if (type == null || !module.spawners().allowedType(type)) {
            module.msg(sender, "invalid-type", Text.ph("type", args[2]));
            return;
        }
        int amount = 1;
        if (args.length >= 4) {
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException invalid) {
                // A non-numeric amount becomes -1 so it falls into the invalid-amount reply.
                amount = -1;
            }
        }
        // The cap is floored at 1 and defaults to 2304, so a config value of 0 or less still
        // allows single spawners.
        int max = Math.max(1, module.config().getInt("commands.max-give-amount", 2304));
        if (amount < 1 || amount > max) {
            module.msg(sender, "invalid-amount", Text.ph("max", max));
            return;
        }
        module.spawners().giveToInventory(target, type, amount);
        String name = module.mobName(type);
        module.msg(sender, "given", Text.ph("amount", amount), Text.phParsed("type", name),
                Text.ph("player", target.getName()));
        // A player giving to themselves gets only the given message, not a duplicate received
        // line; the receive sound plays for the target either way.
        if (sender != target) {
            module.msg(target, "received", Text.ph("amount", amount), Text.phParsed("type", name));
        }
        module.sound(target, "receive");
    }

    /** Resolves an entity-type name (also accepts {@code minecraft:} namespace). */
    static EntityType parseType(String input) {
        // Lower-casing first lets the prefix be stripped whatever its case, so MINECRAFT:Zombie
        // resolves to ZOMBIE.
        String name = input.toLowerCase(Locale.ROOT);
        if (name.startsWith("minecraft:")) {
            name = name.substring("minecraft:".length());
        }
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            // Unknown names yield null, which give treats as an invalid type.
            return null;
        }
    }

    /** Tab completions. */
    List<String> complete(CommandSender sender, String[] args) {
        // args holds the words typed so far, including the partial one; a length of 1 means the
        // subcommand itself is being typed.
        if (args.length == 1) {
            return SUBS;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("clear")) {
            if (args.length == 2) {
                return List.of("10", "25", "50", "100");
            }
            if (args.length == 3) {
                return List.of("mobs", "items", "all");
            }
            return List.of();
        }
        if (sub.equals("givespawner") || sub.equals("give")) {
            if (args.length == 2) {
                return CoreCommand.players();
            }
            if (args.length == 3) {
                // Offers only the types the spawner stacker allows, lower-cased to match what
                // parseType accepts.
                List<String> types = new ArrayList<>();
                for (EntityType type : EntityType.values()) {
                    if (module.spawners().allowedType(type)) {
                        types.add(type.name().toLowerCase(Locale.ROOT));
                    }
                }
                return types;
            }
            if (args.length == 4) {
                return List.of("1", "2", "4", "8", "16", "64");
            }
        }
        return List.of();
    }
}
