/*
 * Handles the regions command: it lowercases the first argument, sends it to one handler per
 * subcommand, and offers tab-completion candidates. Each handler checks its arguments and then
 * resolves what it needs through shared helpers (player, region, completeSelection), which send
 * the error message themselves and return null so the handler can simply return. Changes go
 * through the module's manager and selections. Create and redefine then call changed(true);
 * priority changes call changed(false); delete calls true for a normal region and false for a
 * global one. Feedback is a configured message plus a named sound, and the sound is played only
 * when the sender is a player.
 */
package com.norsaria.modules.regions;

import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

/// Console and player command for the region subcommands.
///
/// Gives sound feedback for selection steps, changes and errors, and a particle burst on creation.
final class RegionsCommand {

    /**
     * Every config value, message, sound, region lookup, selection and menu reaches this command
     * through this module reference.
     */
    private final RegionsModule module;

    RegionsCommand(RegionsModule module) {
        this.module = module;
    }

    /**
     * With no arguments, or with "help", the configured help is printed. Anything else is matched
     * lowercased with Locale.ROOT, so "WAND" and "wand" both match whatever the server's default
     * locale. The aliases remove and teleport map to delete and tp.
     */
    void execute(CommandSender sender, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender, label);
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "wand" -> wand(sender);
            // Both position keywords share one handler: pos1 passes index 1 and pos2 passes index
            // 2.
            case "pos1", "pos2" -> pos(sender, sub.equals("pos1") ? 1 : 2);
            case "expand" -> expand(sender, label, args);
            case "select" -> select(sender, label, args);
            case "create" -> create(sender, label, args);
            case "redefine" -> redefine(sender, label, args);
            case "delete", "remove" -> delete(sender, label, args);
            case "list" -> list(sender, args);
            case "info" -> info(sender, args);
            case "flag" -> flag(sender, label, args);
            case "flags" -> flags(sender, label, args);
            case "priority" -> priority(sender, label, args);
            case "tp", "teleport" -> tp(sender, label, args);
            case "show" -> show(sender, label, args);
            case "here" -> here(sender);
            case "global" -> global(sender, label, args);
            // An unrecognised subcommand gets the unknown-subcommand message, filled with the
            // alias that was typed, plus the error sound.
            default -> {
                module.msg(sender, "unknown-subcommand", Text.ph("label", label));
                error(sender);
            }
        }
    }

    private void help(CommandSender sender, String label) {
        // Help lines come from the module config's "help" list, with %label% replaced by the alias
        // actually typed, so "/rg" users see "/rg" in the text. An empty or missing list prints
        // nothing.
        for (String line : module.config().getStringList("help")) {
            Text.sendPlain(sender, line.replace("%label%", label));
        }
    }

    /**
     * Console senders get only the message; the error sound is played only when the sender is a
     * player.
     */
    private void error(CommandSender sender) {
        if (sender instanceof Player player) {
            module.sound(player, "error");
        }
    }

    private void usage(CommandSender sender, String label, String usage) {
        // The slash and the alias are prefixed here, so callers pass only the part after the
        // label, for example "tp <name>" becomes "/rg tp <name>".
        module.msg(sender, "usage", Text.ph("usage", "/" + label + " " + usage));
        error(sender);
    }

    private Player player(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        // This message is read from the plugin's main config rather than the module config, and
        // falls back to a red "Players only." when the key is absent.
        Text.send(sender, module.plugin().getConfig().getString("messages.players-only", "<red>Players only."));
        return null;
    }

    private Region region(CommandSender sender, String name) {
        // The reserved name __global__ matches in any letter case and resolves to the global
        // region of the player's current world, creating it if needed. Console has no world, so it
        // gets global-console and null instead.
        if (name.equalsIgnoreCase("__global__")) {
            if (sender instanceof Player player) {
                return module.manager().globalOrCreate(player.getWorld().getName());
            }
            module.msg(sender, "global-console");
            return null;
        }
        Region region = module.manager().get(name);
        // A null lookup has already told the sender "not-found" and played the error sound, so
        // callers only need to return on null.
        if (region == null) {
            module.msg(sender, "not-found", Text.ph("region", name));
            error(sender);
        }
        return region;
    }

    private Selections.Selection completeSelection(Player player) {
        Selections.Selection selection = module.selections().get(player);
        // A selection that is not complete counts as none. The no-selection message is sent here,
        // so callers just stop on null.
        if (!selection.complete()) {
            module.msg(player, "no-selection");
            error(player);
            return null;
        }
        return selection;
    }

    private void wand(CommandSender sender) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        ItemStack wand = module.selections().wand();
        // addItem returns the stacks that did not fit. Dropping them at the player's location
        // means a full inventory still yields the wand, on the ground.
        for (ItemStack left : player.getInventory().addItem(wand).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        module.msg(player, "wand-given");
        module.sound(player, "wand");
    }

    private void pos(CommandSender sender, int index) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        // The position is the player's own current location, not a targeted block.
        module.selections().setPos(player, index, player.getLocation());
    }

    private void expand(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            usage(sender, label, "expand <vert|up|down> [amount]");
            return;
        }
        // The selection is checked only after the mode argument exists, so "expand" alone reports
        // usage even without a selection.
        Selections.Selection s = completeSelection(player);
        if (s == null) {
            return;
        }

        String mode = args[1].toLowerCase(Locale.ROOT);
        // Index 1 holds Y. Equal heights make pos1 the low corner. For example, pos1 y=70 and pos2
        // y=64 give low=pos2 and high=pos1.
        int[] low = s.pos1[1] <= s.pos2[1] ? s.pos1 : s.pos2;
        // low and high are references to the selection's own arrays, so the writes below change
        // the stored selection in place.
        int[] high = low == s.pos1 ? s.pos2 : s.pos1;
        int min = s.world.getMinHeight();
        // The world's maximum height is treated as exclusive, so one is subtracted to get the top
        // usable Y. A world spanning -64 to 320 yields the range -64..319.
        int max = s.world.getMaxHeight() - 1;
        switch (mode) {
            case "vert", "vertical" -> {
                low[1] = min;
                high[1] = max;
            }
            case "up", "down" -> {
                int amount = -1;
                try {
                    // A missing argument or a non-numeric one leaves amount at -1, which the check
                    // below rejects along with zero and negative numbers.
                    amount = args.length > 2 ? Integer.parseInt(args[2]) : -1;
                } catch (NumberFormatException ignored) {
                }
                if (amount <= 0) {
                    // When no amount was given, "?" is shown as the bad value.
                    module.msg(sender, "invalid-number", Text.ph("value", args.length > 2 ? args[2] : "?"));
                    error(sender);
                    return;
                }
                if (mode.equals("up")) {
                    // The result is clamped to the world top. For example, high y=315 with "up 10"
                    // gives min(319, 325) = 319.
                    high[1] = Math.min(max, high[1] + amount);
                } else {
                    // The result is clamped to the world bottom. For example, low y=-60 with "down
                    // 10" gives max(-64, -70) = -64.
                    low[1] = Math.max(min, low[1] - amount);
                }
            }
            default -> {
                // An unknown mode is reported only after a complete selection was found, and it
                // leaves the selection untouched.
                usage(sender, label, "expand <vert|up|down> [amount]");
                return;
            }
        }
        // The volume is computed after the Y change, so it reflects the expanded box. "%,d" adds
        // grouping separators, for example 1,234,567.
        module.msg(player, "expanded", Text.ph("size", "%,d".formatted(Selections.volume(s))),
                Text.ph("min-y", low[1]), Text.ph("max-y", high[1]));
        module.sound(player, "pos2");
        module.selections().showSelection(player);
    }

    private void select(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            usage(sender, label, "select <name>");
            return;
        }
        Region region = region(sender, args[1]);
        if (region == null) {
            return;
        }
        // Global regions, and any region whose world() is null, have no box that could become a
        // selection.
        if (region.isGlobal() || region.world() == null) {
            module.msg(sender, "cannot-global");
            error(sender);
            return;
        }
        module.selections().select(player, region);
        module.selections().showSelection(player);
        module.msg(player, "selected", Text.ph("region", region.name()));
        module.sound(player, "pos1");
    }

    private void create(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            usage(sender, label, "create <name> [template]");
            return;
        }
        String name = args[1];
        // validateName returns a message key on failure, which is sent as-is, or null when the
        // name is acceptable.
        String error = module.validateName(name);
        if (error != null) {
            module.msg(sender, error, Text.ph("region", name));
            error(sender);
            return;
        }
        ConfigurationSection template = null;
        if (args.length > 2) {
            // An unknown template is reported together with the list of available template names.
            template = module.template(args[2]);
            if (template == null) {
                module.msg(sender, "unknown-template", Text.ph("template", args[2]),
                        Text.ph("templates", String.join(", ", module.templates())));
                error(sender);
                return;
            }
        }
        // Name and template are validated before the selection is required, so those errors show
        // even with no selection.
        Selections.Selection s = completeSelection(player);
        if (s == null) {
            return;
        }

        Region region = new Region(name, s.world.getName(), s.pos1[0], s.pos1[1], s.pos1[2],
                s.pos2[0], s.pos2[1], s.pos2[2]);
        // The default priority comes from config (0 if absent) and is applied before the template,
        // so anything the template sets overrides it.
        region.priority(module.config().getInt("default-priority", 0));
        if (template != null) {
            module.applyTemplate(region, template);
        }
        // The region is added to the manager before changed(true) is called, and both happen
        // before the feedback.
        module.manager().add(region);
        module.changed(true);
        module.msg(player, template == null ? "created" : "created-template",
                Text.ph("region", region.name()),
                Text.ph("template", template == null ? "" : template.getName()),
                Text.ph("size", "%,d".formatted(region.volume())),
                Text.ph("dimensions", region.dimensions()));
        module.sound(player, "success");
        module.selections().showRegion(player, region);
        // The burst spawns one block above the player's feet: 20 happy-villager particles with a
        // 0.15 value.
        Fx.burst(player.getLocation().add(0, 1, 0), Particle.HAPPY_VILLAGER, 20, 0.15);
    }

    private void redefine(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            usage(sender, label, "redefine <name>");
            return;
        }
        Region old = region(sender, args[1]);
        if (old == null) {
            return;
        }
        if (old.isGlobal()) {
            module.msg(sender, "cannot-global");
            error(sender);
            return;
        }
        Selections.Selection s = completeSelection(player);
        if (s == null) {
            return;
        }
        Region region = old;
        // A Region cannot be moved between worlds here, so a new one with the same name is built
        // in the selection's world. Priority and each flag entry are copied over, and the old
        // object is swapped out in the manager.
        if (!s.world.getName().equals(old.worldName())) {
             // These zero bounds are overwritten by the bounds call below, which runs on both
             // paths.
             region = new Region(old.name(), s.world.getName(), 0, 0, 0, 0, 0, 0);
            region.priority(old.priority());
            for (Map.Entry<RegionFlag, String> entry : old.flags().entrySet()) {
                region.flag(entry.getKey(), entry.getValue());
            }
            module.manager().remove(old);
            module.manager().add(region);
        }

        // In the same-world case this mutates the existing region object in place.
        region.bounds(s.pos1[0], s.pos1[1], s.pos1[2], s.pos2[0], s.pos2[1], s.pos2[2]);
        module.changed(true);
        module.msg(player, "redefined", Text.ph("region", region.name()),
                Text.ph("size", "%,d".formatted(region.volume())),
                Text.ph("dimensions", region.dimensions()));
        module.sound(player, "success");
        module.selections().showRegion(player, region);
    }

    private void delete(CommandSender sender, String label, String[] args) {
        // Delete needs no player, so console can run it. Console still cannot name __global__,
        // because region() rejects it.
        if (args.length < 2) {
            usage(sender, label, "delete <name>");
            return;
        }
        Region region = region(sender, args[1]);
        if (region == null) {
            return;
        }
        if (region.isGlobal()) {
            // A global region is cleared by dropping its world's entry from the global map, which
            // removes its flags. The changed flag is passed false here, unlike a normal delete.
            module.manager().globalMap().remove(region.worldName());
            module.changed(false);
            module.msg(sender, "global-cleared", Text.ph("world", region.worldName()));
        } else {
            module.manager().remove(region);
            module.changed(true);
            module.msg(sender, "deleted", Text.ph("region", region.name()));
        }
        if (sender instanceof Player player) {
            module.sound(player, "delete");
        }
    }

    private void priority(CommandSender sender, String label, String[] args) {
        if (args.length < 3) {
            usage(sender, label, "priority <name> <number>");
            return;
        }
        Region region = region(sender, args[1]);
        if (region == null) {
            return;
        }
        if (region.isGlobal()) {
            module.msg(sender, "cannot-global");
            error(sender);
            return;
        }
        int priority;
        try {
            // Any int is accepted, negatives included. A value outside int range throws
            // NumberFormatException and is reported as invalid.
            priority = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            module.msg(sender, "invalid-number", Text.ph("value", args[2]));
            error(sender);
            return;
        }
        region.priority(priority);
        module.changed(false);
        module.msg(sender, "priority-set", Text.ph("region", region.name()), Text.ph("priority", priority));
        if (sender instanceof Player player) {
            module.sound(player, "success");
        }
    }

    private void flag(CommandSender sender, String label, String[] args) {
        if (args.length < 4) {
            usage(sender, label, "flag <name> <flag> <allow|deny|unset|text>");
            return;
        }
        Region region = region(sender, args[1]);
        if (region != null) {
            // Everything after the flag name is passed on, so a text value typed as several words
            // is rejoined with single spaces.
            setFlag(sender, region, args[2], Arrays.copyOfRange(args, 3, args.length));
        }
    }

    /// Sets a flag by key with already-split arguments (shared by the flag and global commands):
    /// `allow`/`deny`/`unset` or free text, parsed against the flag's type.
    private void setFlag(CommandSender sender, Region region, String flagName, String[] valueArgs) {
        RegionFlag flag = RegionFlag.byKey(flagName);
        if (flag == null) {
            module.msg(sender, "unknown-flag", Text.ph("flag", flagName));
            error(sender);
            return;
        }
        String input = String.join(" ", valueArgs);
        String value;
        // Unset, none and clear, in any case, clear the flag even for text flags, so a text flag
        // can never be set to one of these words.
        if (input.equalsIgnoreCase("unset") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear")) {
            value = null;
        } else if (flag.isText()) {
            // validateText returns a message key for bad text, or null when the text is accepted.
            String error = module.validateText(flag, input);
            if (error != null) {
                module.msg(sender, error, Text.ph("value", input));
                error(sender);
                return;
            }
            value = input;
        } else {
            Boolean state = RegionsModule.parseState(input);
            if (state == null) {
                module.msg(sender, "invalid-state", Text.ph("value", input));
                error(sender);
                return;
            }
            // Whatever spelling parseState accepted, the stored value is always the literal
            // "allow" or "deny".
            value = state ? "allow" : "deny";
        }
        module.setFlag(region, flag, value);
        // The value shown is read back through valueDisplay after the change, not taken from the
        // input.
        module.msg(sender, value == null ? "flag-unset" : "flag-set",
                Text.ph("flag", flag.key()), Text.ph("region", module.label(region)),
                Text.ph("value", module.valueDisplay(region, flag)));
        if (sender instanceof Player player) {
            module.sound(player, "success");
        }
    }

    private void flags(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            usage(sender, label, "flags <name>");
            return;
        }
        Region region = region(sender, args[1]);
        if (region == null) {
            return;
        }
        // The flag menu always opens at page 0.
        module.menu().openFlags(player, region, 0);
        module.sound(player, "open");
    }

    private void global(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            usage(sender, label, "global <world> [flag] [value]");
            return;
        }
        // Only loaded worlds resolve. The name is matched by Bukkit.getWorld.
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            module.msg(sender, "unknown-world", Text.ph("world", args[1]));
            error(sender);
            return;
        }
        // The global region is fetched or created before the argument count is checked, for all
        // three command forms.
        Region global = module.manager().globalOrCreate(world.getName());
        // With four or more arguments a flag is set. With exactly three, the value is missing and
        // usage is shown. With two, players get the flag menu and console gets the info text.
        if (args.length >= 4) {
            setFlag(sender, global, args[2], Arrays.copyOfRange(args, 3, args.length));
            return;
        }
        if (args.length == 3) {
            usage(sender, label, "global <world> <flag> <allow|deny|unset|text>");
            return;
        }
        if (sender instanceof Player player) {
            module.menu().openFlags(player, global, 0);
            module.sound(player, "open");
        } else {
            module.sendInfo(sender, global);
        }
    }

    private void list(CommandSender sender, String[] args) {
        int page = 0;
        if (args.length > 1) {
            try {
                // The page is typed from 1 and stored from 0, clamped at 0. "list 3" gives 2, and
                // "list 0" or "list -5" give 0. Text that is not a number keeps page 0.
                page = Math.max(0, Integer.parseInt(args[1]) - 1);
            } catch (NumberFormatException ignored) {
            }
        }
        // Only the player menu uses the page; console always gets the full text list.
        if (sender instanceof Player player) {
            module.menu().openList(player, page);
            module.sound(player, "open");
            return;
        }
        if (module.manager().all().isEmpty()) {
            module.msg(sender, "no-regions");
            return;
        }
        module.msg(sender, "list-header", Text.ph("count", module.manager().all().size()));
        for (Region region : module.manager().all()) {
            // Each line uses the raw "list-line" template, filled through the placeholders.
            Text.sendPlain(sender, module.raw("list-line"), Text.ph("region", region.name()),
                    Text.ph("world", region.worldName()), Text.ph("priority", region.priority()),
                    Text.ph("flag-count", region.flags().size()));
        }
    }

    private void info(CommandSender sender, String[] args) {
        Region region;
        if (args.length > 1) {
            region = region(sender, args[1]);
            if (region == null) {
                return;
            }
        } else {
            Player player = player(sender);
            if (player == null) {
                return;
            }
            List<Region> here = module.regionsAt(player.getLocation());
            // Without a name, the player's location decides: the first entry of regionsAt, or the
            // world's global region when nothing covers that spot.
            region = here.isEmpty() ? module.manager().globalOrCreate(player.getWorld().getName()) : here.get(0);
        }
        module.sendInfo(sender, region);
        if (sender instanceof Player player) {
            module.sound(player, "click");
            // Global regions have no box, so only a non-global region gets its outline drawn.
            if (!region.isGlobal()) {
                module.selections().showRegion(player, region);
            }
        }
    }

    private void here(CommandSender sender) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        List<Region> here = module.regionsAt(player.getLocation());
        if (here.isEmpty()) {
            module.msg(player, "here-none", Text.ph("world", player.getWorld().getName()));
            module.sound(player, "click");
            return;
        }
        module.msg(player, "here-header", Text.ph("count", here.size()));
        for (Region region : here) {
            // %region% is replaced in the raw line before sending, in addition to the region
            // placeholder, so both spellings work in the template.
            Text.sendPlain(player, module.raw("here-line").replace("%region%", region.name()),
                    Text.ph("region", region.name()), Text.ph("priority", region.priority()),
                    Text.ph("flag-count", region.flags().size()));
        }
        module.sound(player, "click");
    }

    private void tp(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            usage(sender, label, "tp <name>");
            return;
        }
        Region region = region(sender, args[1]);
        if (region != null) {
            // Nothing is checked here beyond the region existing; all teleport behaviour lives in
            // the module.
            module.teleport(player, region);
        }
    }

    private void show(CommandSender sender, String label, String[] args) {
        Player player = player(sender);
        if (player == null) {
            return;
        }
        if (args.length < 2) {
            usage(sender, label, "show <name>");
            return;
        }
        Region region = region(sender, args[1]);
        if (region == null) {
            return;
        }
        if (region.isGlobal()) {
            module.msg(sender, "cannot-global");
            error(sender);
            return;
        }
        // The outline is drawn only for a region in the player's current world, compared by world
        // name.
        if (!region.worldName().equals(player.getWorld().getName())) {
            module.msg(player, "other-world", Text.ph("region", region.name()),
                    Text.ph("world", region.worldName()));
            error(player);
            return;
        }
        module.selections().showRegion(player, region);
        module.msg(player, "showing", Text.ph("region", region.name()),
                Text.ph("seconds", module.config().getInt("visual.seconds", 8)));
        module.sound(player, "show");
    }

    /**
     * These are first-argument completions. The aliases remove and teleport still work but are not
     * suggested.
     */
    private static final List<String> SUBS = List.of("help", "wand", "pos1", "pos2", "expand", "select",
            "create", "redefine", "delete", "list", "info", "flag", "flags", "priority", "tp", "show",
            "here", "global");
    /**
     * These subcommands take a region name as their second argument.
     */
    private static final List<String> NAMED = List.of("select", "redefine", "delete", "info", "flag",
            "flags", "priority", "tp", "show");
    private static final List<String> STATES = List.of("allow", "deny", "unset");

    /// Tab completion candidates.
    List<String> complete(CommandSender sender, String[] args) {
        // Full candidate lists are returned whatever partial text was typed.
        if (args.length == 1) {
            return SUBS;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            if (NAMED.contains(sub)) {
                List<String> names = new ArrayList<>(module.manager().names());
                // __global__ is suggested only to players, and never for select, redefine,
                // priority or show, each of which rejects a global region.
                if (sender instanceof Player && !sub.equals("select") && !sub.equals("redefine")
                        && !sub.equals("priority") && !sub.equals("show")) {
                    names.add("__global__");
                }
                return names;
            }
            return switch (sub) {
                case "expand" -> List.of("vert", "up", "down");
                case "create" -> List.of("<name>");
                // Suggests the names of every loaded world.
                case "global" -> Bukkit.getWorlds().stream().map(WorldInfo::getName).toList();
                case "list" -> List.of("1", "2");
                default -> List.of();
            };
        }
        if (args.length == 3) {
            return switch (sub) {
                case "create" -> module.templates();
                // Only the literal "vert" suppresses amount hints, so "vertical" still gets 5, 10
                // and 50.
                case "expand" -> args[1].equalsIgnoreCase("vert") ? List.of() : List.of("5", "10", "50");
                case "flag", "global" -> RegionFlag.keys();
                case "priority" -> List.of("0", "10", "50", "100");
                default -> List.of();
            };
        }
        // Value hints depend on the flag: allow/deny/unset for state flags, the sound pool plus
        // unset for the greeting and farewell sounds, and otherwise unset and a <text>
        // placeholder.
        if (args.length == 4 && (sub.equals("flag") || sub.equals("global"))) {
            RegionFlag flag = RegionFlag.byKey(args[2]);
            if (flag == null) {
                return List.of();
            }
            if (!flag.isText()) {
                return STATES;
            }
            if (flag == RegionFlag.GREETING_SOUND || flag == RegionFlag.FAREWELL_SOUND) {
                // The immutable pool is copied into a new list so that "unset" can be appended.
                List<String> options = new ArrayList<>(SOUNDS);
                options.add("unset");
                return options;
            }
            return List.of("unset", "<text>");
        }
        return List.of();
    }

    /// Pool of greeting / farewell sound suggestions.
    private static final List<String> SOUNDS = List.of("entity.experience_orb.pickup", "block.note_block.chime",
            "block.amethyst_block.chime", "ui.toast.challenge_complete", "block.beacon.activate",
            "entity.player.levelup");
}
