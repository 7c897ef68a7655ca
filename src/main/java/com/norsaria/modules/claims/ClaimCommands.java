/*
 * Registers the claim system's player commands and its admin command, parses their arguments,
 * checks where the sender stands and what they may do, and then passes the work to the module's
 * service, menus and visuals. Calling register installs /claim, /trust, /untrust, /trustlist and
 * /claimadmin, whose executors go to claim, trust, untrust, trustList and admin, and these
 * dispatch on the first argument. Most subcommands find their claim from the player's position
 * through manager.at2D, while the trust commands fall back to every claim the player owns when
 * they stand outside one. Failures go through fail, which pairs a message with the error sound,
 * and tab completion is answered by completeClaim and completeAdmin.
 */
package com.norsaria.modules.claims;

import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Every command exposed by the claim system: {@code /claim}, {@code /trust}, {@code /claimadmin}. */
final class ClaimCommands {

    /**
     * First-argument suggestions for /claim only; the dispatch in claim also accepts aliases not
     * listed here, and completeClaim appends "ignore" for admins.
     */
    private static final List<String> SUBS = List.of(
            "help", "chunk", "abandon", "abandonall", "list", "info", "rename", "resize", "expand", "blocks",
            "buyblocks", "trust", "untrust", "trustlist", "ban", "unban", "banlist", "flags", "menu", "tool", "show",
            "greeting", "farewell", "tp");
    /**
     * Returned as-is for the first argument of /claimadmin; admin itself also accepts aliases such
     * as "remove" and "addblocks".
     */
    private static final List<String> ADMIN_SUBS = List.of(
            "help", "delete", "deleteall", "tp", "list", "adminclaim", "giveblocks", "takeblocks", "setblocks",
            "blocks", "ignore", "info");
    /**
     * Feeds tab completion and the invalid-level message; actual parsing is done by
     * TrustLevel.parse, so this list does not limit which inputs are accepted.
     */
    private static final List<String> LEVELS = List.of("access", "containers", "build", "manager");
    /**
     * Third-argument suggestions for /claim expand; expand also takes the short forms n, s, e, w
     * and "*".
     */
    private static final List<String> DIRECTIONS = List.of("north", "south", "east", "west", "all");

    private final ClaimsModule module;
    /**
     * Fetched once from the module in the constructor, so the module must already hold its manager
     * when this object is built.
     */
    private final ClaimManager manager;
    /** Cooldown for {@code /claim tool}. */
    private final Cooldowns toolCooldown = new Cooldowns();

    /**
     * Stores the module and reads its manager immediately; nothing is registered until register is
     * called.
     */
    ClaimCommands(ClaimsModule module) {
        this.module = module;
        this.manager = module.manager();
    }

    /**
     * Each player-only command casts the sender to Player in its executor and completer, which
     * relies on playerOnly rejecting other senders; /claimadmin is not player-only, so its
     * handlers take a CommandSender and check for a Player themselves.
     */
    void register() {
        // The label is passed through so help and unknown-subcommand messages echo the alias the
        // player actually typed.
        make("claim", "claims")
                .permission("core.claims").playerOnly()
                .description("Claim and manage your land")
                .executor((s, label, args) -> claim((Player) s, label, args))
                .completer(this::completeClaim)
                .register();
        make("trust").permission("core.claims").playerOnly()
                .description("Trust a player in your claim")
                .executor((s, label, args) -> trust((Player) s, args))
                .completer((s, args) -> args.length == 1 ? withPublic(CoreCommand.players())
                        : args.length == 2 ? LEVELS : List.of())
                .register();
        make("untrust").permission("core.claims").playerOnly()
                .description("Remove a player's trust")
                .executor((s, label, args) -> untrust((Player) s, args))
                .completer((s, args) -> args.length == 1 ? trustedNames((Player) s) : List.of())
                .register();
        make("trustlist").permission("core.claims").playerOnly()
                .description("List the players trusted in this claim")
                .executor((s, label, args) -> trustList((Player) s))
                .completer((s, args) -> List.of())
                .register();
        // Needs core.claims.admin but allows the console, which is why admin and completeAdmin
        // receive a CommandSender.
        make("claimadmin", "cadmin").permission("core.claims.admin")
                .description("Manage everybody's claims")
                .executor(this::admin)
                .completer(this::completeAdmin)
                .register();
    }

    private CoreCommand make(String name, String... aliases) {
        // Binds the command to the module with its aliases; callers chain permission, description,
        // executor and completer and must finish with register.
        return new CoreCommand(module, name).aliases(aliases);
    }

    // =====================================================================
    // Plumbing
    // =====================================================================

    private void fail(CommandSender to, String key, TagResolver... ph) {
        // The message goes to any sender, but the error sound plays only for players, so the
        // console gets text alone.
        module.msg(to, key, ph);
        if (to instanceof Player p) module.sound(p, "error");
    }

    private void usage(CommandSender to, String usage) {
        // Wraps the usage string in the shared "usage" message, so a usage reply also plays the
        // error sound.
        fail(to, "usage", Text.ph("usage", usage));
    }

    /** Sends every line of a list-message. */
    private void lines(CommandSender to, String key, TagResolver... ph) {
        // Reads the list stored under "messages." plus the key and sends each line with the same
        // placeholders; Bukkit returns an empty list for a missing path, so an absent key sends
        // nothing.
        for (String line : module.config().getStringList("messages." + key)) {
            Text.sendPlain(to, line, ph);
        }
    }

    /** The claim the player is standing in, messaging them when there is none. */
    private Claim standing(Player player) {
        // The lookup is two-dimensional, so height does not matter; on null the message has
        // already been sent and callers just return.
        Claim claim = manager.at2D(player.getLocation());
        if (claim == null) fail(player, "not-in-claim");
        return claim;
    }

    /** {@code args} from {@code from} on joined back with spaces — names may contain them. */
    private static String join(String[] args, int from) {
        // Example: args ["rename","My","Farm"] with from 1 gives "My Farm"; when from equals the
        // length, the result is the empty string.
        return String.join(" ", Arrays.copyOfRange(args, from, args.length)).trim();
    }

    /**
     * Returns null instead of throwing, which lets callers tell "not a number" apart from zero;
     * "12a" gives null and "-5" gives -5.
     */
    private static Integer parseInt(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A claim named by {@code #1} or {@code 1}. */
    private Claim byId(String raw) {
        // "#12" and "12" both look up id 12; a lone "#" becomes an empty string, fails to parse,
        // and yields null without reaching the manager.
        Integer id = parseInt(raw.startsWith("#") ? raw.substring(1) : raw);
        return id == null ? null : manager.get(id);
    }

    private static List<String> withPublic(List<String> names) {
        // Works on a copy so the caller's list is left unchanged before "public" is appended.
        List<String> list = new ArrayList<>(names);
        list.add("public");
        return list;
    }

    /**
     * Starts with the "all" and "public" keywords untrust understands, then adds each trusted name
     * once, using a contains check to skip repeats across several claims.
     */
    private List<String> trustedNames(Player player) {
        List<String> names = new ArrayList<>();
        names.add("all");
        names.add("public");
        Claim claim = manager.at2D(player.getLocation());
        // Mirrors trustTargets: the claim underfoot when there is one, otherwise every claim the
        // player owns.
        List<Claim> claims = claim != null ? List.of(claim) : manager.owned(player.getUniqueId());
        for (Claim c : claims) {
            for (UUID uuid : c.trusted().keySet()) {
                String name = module.playerName(uuid);
                if (!names.contains(name)) names.add(name);
            }
        }
        return names;
    }

    /** Your own claim names, underscored so they survive one-word tab input. */
    private List<String> ownClaimNames(Player player) {
        List<String> names = new ArrayList<>();
        for (Claim claim : manager.owned(player.getUniqueId())) {
            // Example: "Big Farm" becomes "Big_Farm"; teleport matches either the spaced or
            // underscored form, ignoring case.
            names.add(claim.name().replace(' ', '_'));
        }
        return names;
    }

    // =====================================================================
    // /claim
    // =====================================================================

    private void claim(Player player, String label, String[] args) {
        // Bare /claim makes a radius claim with the configured default (5 if unset) when command
        // claims are enabled, and otherwise shows help.
        if (args.length == 0) {
            if (module.config().getBoolean("command-claim.enabled", true)) {
                claimRadius(player, module.config().getInt("command-claim.default-radius", 5));
            } else {
                lines(player, "help", Text.ph("label", label));
            }
            return;
        }
        // A numeric first argument is a radius shortcut, so "/claim 10" behaves like a radius
        // claim of 10; this check runs before the switch, so numbers never reach it.
        Integer radius = parseInt(args[0]);
        if (radius != null) {
            claimRadius(player, radius);
            return;
        }
        // Locale.ROOT keeps matching independent of the server's locale, where a locale-specific
        // lower-casing of "I" could otherwise break the comparison.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Drops the subcommand so every handler reads its own arguments starting at index 0.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (sub) {
            case "help", "?" -> lines(player, "help", Text.ph("label", label));
            case "chunk" -> {
                // Chunk claims share the command-claim.enabled switch with radius claims.
                if (!module.config().getBoolean("command-claim.enabled", true)) {
                    fail(player, "command-claim-disabled");
                    return;
                }
                module.service().claimChunk(player);
            }
            case "abandon", "unclaim", "remove" -> abandon(player);
            case "abandonall", "unclaimall" -> abandonAll(player, rest);
            // Opens page 0 of the list of the player's own claims, keyed by their UUID.
            case "list" -> module.menu().openList(player, player.getUniqueId(), 0);
            case "info" -> info(player);
            case "rename", "name" -> rename(player, rest);
            case "resize" -> resize(player);
            case "expand" -> expand(player, rest);
            case "blocks", "claimblocks" -> blocks(player, rest);
            case "buyblocks", "buy" -> buy(player, rest);
            case "trust" -> trust(player, rest);
            case "untrust" -> untrust(player, rest);
            case "trustlist", "trusted" -> trustList(player);
            case "ban", "kick" -> ban(player, rest, true);
            case "unban" -> ban(player, rest, false);
            case "banlist", "bans" -> {
                Claim claim = standing(player);
                if (claim == null) return;
                // Viewing bans and flags both require manager rights in the claim underfoot.
                if (!module.canManage(player, claim)) {
                    fail(player, "not-manager");
                    return;
                }
                module.menu().openBans(player, claim, 0);
            }
            case "flags", "flag" -> {
                Claim claim = standing(player);
                if (claim == null) return;
                if (!module.canManage(player, claim)) {
                    fail(player, "not-manager");
                    return;
                }
                module.menu().openFlags(player, claim);
            }
            case "menu", "manage", "settings", "gui" -> {
                Claim claim = standing(player);
                if (claim == null) return;
                // The menu opens for anyone with ACCESS trust or manager rights; a player with
                // neither is refused with the not-manager message.
                if (!module.can(player, claim, TrustLevel.ACCESS) && !module.canManage(player, claim)) {
                    fail(player, "not-manager");
                    return;
                }
                module.menu().openClaim(player, claim);
            }
            case "tool", "shovel", "wand" -> giveTool(player);
            case "show", "see", "visualize", "inspect" -> {
                // Outlines the claim underfoot in the style chosen for this player, or the nearby
                // claims when the player stands outside any claim; the click sound plays either
                // way.
                Claim claim = manager.at2D(player.getLocation());
                if (claim != null) {
                    module.visuals().show(player, claim, module.visuals().styleFor(player, claim));
                    module.msg(player, "showing-claim", module.service().placeholders(claim));
                } else {
                    module.visuals().showNearby(player);
                    module.msg(player, "showing-nearby");
                }
                module.sound(player, "click");
            }
            case "ignore", "ignoreclaims", "bypass" -> ignore(player);
            // Both subcommands share one handler, and the boolean chooses which text is changed.
            case "greeting", "farewell" -> text(player, sub.equals("greeting"), rest);
            case "tp", "teleport", "home" -> teleport(player, rest);
            default -> fail(player, "unknown-subcommand", Text.ph("label", label));
        }
    }

    /**
     * Checks the enable switch first, so a disabled feature is reported before the radius is
     * judged.
     */
    private void claimRadius(Player player, int radius) {
        if (!module.config().getBoolean("command-claim.enabled", true)) {
            fail(player, "command-claim-disabled");
            return;
        }
        // The bounds are clamped: min is at least 0 and max is at least min, so a configured max
        // below min shrinks the range to min alone; with defaults 2 and 25, radius 1 fails and 25
        // passes.
        int min = Math.max(0, module.config().getInt("command-claim.min-radius", 2));
        int max = Math.max(min, module.config().getInt("command-claim.max-radius", 25));
        if (radius < min || radius > max) {
            fail(player, "invalid-radius", Text.ph("min", min), Text.ph("max", max));
            return;
        }
        module.service().claimRadius(player, radius);
    }

    private void abandon(Player player) {
        Claim claim = standing(player);
        if (claim == null) return;
        // Only the owner or an admin may abandon; managers may not.
        if (!module.isOwnerOrAdmin(player, claim)) {
            fail(player, "not-owner");
            return;
        }
        // With confirmation turned off, the claim is abandoned at once with no menu.
        if (!module.config().getBoolean("confirm-abandon", true)) {
            module.service().abandon(player, claim);
            return;
        }
        // Opens the confirm menu with the claim's placeholders and passes null as the second
        // action; only the confirm action abandons.
        module.menu().confirm(player, "abandon", module.service().placeholders(claim), () -> {
            player.closeInventory();
            // The claim may have been abandoned (or vanished) while the menu was open.
            if (manager.get(claim.id()) != null) module.service().abandon(player, claim);
        }, null);
    }

    private void abandonAll(Player player, String[] args) {
        // The count of owned claims is taken first, so a player who owns none is refused before
        // any menu opens.
        int count = manager.owned(player.getUniqueId()).size();
        if (count == 0) {
            fail(player, "no-claims");
            return;
        }
        // Typing "confirm" as the argument skips the menu and abandons everything at once.
        if (args.length > 0 && args[0].equalsIgnoreCase("confirm")) {
            module.service().abandonAll(player);
            return;
        }
        // The count and used area are computed before the menu opens and shown in it; the confirm
        // action itself does not recheck them.
        TagResolver[] ph = {Text.ph("count", count), Text.ph("area", manager.used(player.getUniqueId()))};
        module.menu().confirm(player, "abandonall", ph, () -> {
            player.closeInventory();
            module.service().abandonAll(player);
        }, null);
    }

    private void info(Player player) {
        Claim claim = standing(player);
        if (claim == null) return;
        // Owners are treated as MANAGER; everyone else gets whatever trustOf returns for their
        // UUID.
        TrustLevel trust = claim.isOwner(player.getUniqueId()) ? TrustLevel.MANAGER : claim.trustOf(player.getUniqueId());
        // Owners see the configured owner label in place of a level name.
        String yourAccess = claim.isOwner(player.getUniqueId())
                ? module.raw("owner-label")
                : module.service().trustName(trust);
        StringBuilder flags = new StringBuilder();
        String on = module.config().getString("format.flag-on", "<green>Enabled");
        String off = module.config().getString("format.flag-off", "<red>Disabled");
        String line = module.config().getString("format.flag-entry", "<gray><flag>: <state>");
        String separator = module.config().getString("format.flag-separator", "<dark_gray>, ");
        // Every flag becomes one entry built from the entry template, with the separator added
        // only between entries, so three flags give "A, B, C" with no trailing separator.
        for (ClaimFlag flag : ClaimFlag.values()) {
            if (!flags.isEmpty()) flags.append(separator);
            flags.append(line.replace("<flag>", flag.key())
                    .replace("<state>", module.flag(claim, flag) ? on : off));
        }
        // your_access and flags go in through phParsed because they carry formatting tags that
        // must be rendered rather than shown literally.
        lines(player, "info", module.service().placeholders(claim,
                Text.phParsed("your_access", yourAccess), Text.phParsed("flags", flags.toString())));
        // After the text, the claim is also outlined so the player can see the area described.
        module.visuals().show(player, claim, module.visuals().styleFor(player, claim));
        module.sound(player, "click");
    }

    private void rename(Player player, String[] args) {
        // The new name is joined from all arguments, so spaces are kept; the service returns a
        // message key on failure and null on success.
        if (args.length == 0) {
            usage(player, "/claim rename <name>");
            return;
        }
        Claim claim = standing(player);
        if (claim == null) return;
        String error = module.service().rename(player, claim, join(args, 0));
        if (error != null) {
            fail(player, error);
            return;
        }
        // Reads claim.name() back after the service call, so the message shows the name as it was
        // stored.
        module.msg(player, "renamed", Text.ph("claim", claim.name()));
        module.sound(player, "success");
    }

    private void resize(Player player) {
        // Owners and admins standing in a claim see it in the resize style.
        Claim claim = manager.at2D(player.getLocation());
        // The outline is only shown to owners and admins inside a claim, but the help message and
        // sound go to everyone.
        if (claim != null && module.isOwnerOrAdmin(player, claim)) {
            module.visuals().show(player, claim, ClaimVisuals.Style.RESIZE);
        }
        module.msg(player, "resize-help", Text.ph("tool", Format.pretty(module.tool().material().name())));
        module.sound(player, "click");
    }

    private void expand(Player player, String[] args) {
        if (args.length == 0) {
            usage(player, "/claim expand <amount> [north|south|east|west|all]");
            return;
        }
        Integer amount = parseInt(args[0]);
        // Zero and non-numeric amounts are rejected; negative amounts pass and move the chosen
        // edges inward.
        if (amount == null || amount == 0) {
            usage(player, "/claim expand <amount> [north|south|east|west|all]");
            return;
        }
        // Argument checks run before the position lookup, so a malformed command is reported even
        // outside a claim.
        Claim claim = standing(player);
        if (claim == null) return;
        if (!module.isOwnerOrAdmin(player, claim)) {
            fail(player, "not-owner");
            return;
        }
        // Without a direction, the edge follows where the player is facing.
        String direction = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : facing(player);
        // Works on copies of the bounds; for example, Z bounds 0..9 with "expand 5 north" give
        // minZ -5, while "all" moves all four edges outward by the amount.
        int minX = claim.minX(), minZ = claim.minZ(), maxX = claim.maxX(), maxZ = claim.maxZ();
        switch (direction) {
            case "north", "n" -> minZ -= amount;
            case "south", "s" -> maxZ += amount;
            case "west", "w" -> minX -= amount;
            case "east", "e" -> maxX += amount;
            case "all", "*" -> {
                minX -= amount;
                minZ -= amount;
                maxX += amount;
                maxZ += amount;
            }
            // An unknown direction returns here, before any bounds are checked or sent to the
            // service.
            default -> {
                usage(player, "/claim expand <amount> [north|south|east|west|all]");
                return;
            }
        }
        // Only inverted bounds are caught here; for example, X 0..9 with "expand -6 all" gives
        // minX 6 and maxX 3 and is refused, while finer size checks are left to the service's
        // resize.
        if (minX > maxX || minZ > maxZ) {
            fail(player, "too-narrow", Text.ph("min", module.config().getInt("rules.min-width", 5)),
                    Text.ph("width", 0), Text.ph("length", 0));
            return;
        }
        module.service().resize(player, claim, minX, minZ, maxX, maxZ);
    }

    private static String facing(Player player) {
        // Maps the player's facing to a direction word; any facing other than north, south or west
        // falls to "east".
        return switch (player.getFacing()) {
            case NORTH -> "north";
            case SOUTH -> "south";
            case WEST -> "west";
            default -> "east";
        };
    }

    private void blocks(Player player, String[] args) {
        UUID target = player.getUniqueId();
        // Only admins may name another player; for anyone else an argument is ignored and their
        // own balance is shown.
        if (args.length > 0 && player.hasPermission("core.claims.admin")) {
            target = module.resolve(args[0]);
            if (target == null) {
                fail(player, "never-joined", Text.ph("player", args[0]));
                return;
            }
        }
        sendBlocks(player, target);
    }

    /**
     * Shared by /claim blocks and /claimadmin blocks, so it accepts any sender and plays the sound
     * only for players.
     */
    private void sendBlocks(CommandSender to, UUID target) {
        PlayerClaimData data = module.data(target);
        Player online = Bukkit.getPlayer(target);
        double price = module.config().getDouble("claim-blocks.buy.price-per-block", 2);
        lines(to, "blocks-info",
                Text.ph("player", module.playerName(target)),
                Text.ph("total", data.blocks),
                Text.ph("used", manager.used(target)),
                Text.ph("remaining", module.remainingBlocks(target)),
                Text.ph("claims", manager.owned(target).size()),
                Text.ph("limit", online == null ? "?" : module.limitText(module.claimLimit(online))),
                Text.ph("per_hour", Format.number(module.config().getDouble("claim-blocks.per-hour", 100))),
                Text.ph("max", module.config().getLong("claim-blocks.max-accrued", 80000)),
                Text.ph("price", module.plugin().economy().format(price)));
        if (to instanceof Player p) module.sound(p, "click");
    }

    private void buy(Player player, String[] args) {
        // Without an amount, shows the price per block and the player's current balance.
        if (args.length == 0) {
            double price = module.config().getDouble("claim-blocks.buy.price-per-block", 2);
            module.msg(player, "buy-info",
                    Text.ph("price", module.plugin().economy().format(price)),
                    Text.ph("balance", module.plugin().economy().format(module.plugin().economy().balance(player.getUniqueId()))));
            return;
        }
        // Rejects amounts that are zero or less, fractional, or above Integer.MAX_VALUE, so "2.5"
        // and "0" fail; the message quotes the configured per-purchase maximum.
        double amount = Format.parseAmount(args[0]);
        if (amount <= 0 || amount != Math.floor(amount) || amount > Integer.MAX_VALUE) {
            fail(player, "buy-invalid-amount", Text.ph("max", module.config().getLong("claim-blocks.buy.max-per-purchase", 10000)));
            return;
        }
        // The whole-number check above makes this cast exact.
        module.service().buyBlocks(player, (long) amount);
    }

    private void giveTool(Player player) {
        if (!module.config().getBoolean("tool.give-command", true)) {
            fail(player, "tool-command-disabled");
            return;
        }
        // Checks the whole inventory so a player cannot collect a second tool.
        for (ItemStack item : player.getInventory().getContents()) {
            if (module.tool().isTool(item)) {
                fail(player, "tool-already");
                return;
            }
        }
        long left = toolCooldown.remaining(player.getUniqueId());
        // Admins skip the remaining cooldown, but the line after still starts a new one for them.
        if (left > 0 && !player.hasPermission("core.claims.admin")) {
            fail(player, "tool-cooldown", Text.ph("time", Format.time(left)));
            return;
        }
        // The cooldown is set before the item is handed over, using the configured seconds (300 if
        // unset).
        toolCooldown.set(player.getUniqueId(), module.config().getLong("tool.give-cooldown-seconds", 300));
        // addItem returns the stacks that did not fit, and these are dropped at the player's feet
        // so the tool is never lost.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(module.tool().create());
        for (ItemStack item : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
        module.msg(player, "tool-given");
        module.sound(player, "success");
    }

    private void ignore(Player player) {
        if (!player.hasPermission("core.claims.admin")) {
            fail(player, "no-permission");
            return;
        }
        // The ignore state is a per-user flag defaulting to false, so the first toggle switches it
        // on.
        User user = module.plugin().users().get(player);
        boolean now = !user.flag("claims.ignore", false);
        user.setFlag("claims.ignore", now);
        module.msg(player, now ? "ignore-on" : "ignore-off");
        module.sound(player, now ? "flag-on" : "flag-off");
    }

    private void text(Player player, boolean greeting, String[] args) {
        String usage = greeting ? "/claim greeting <text|clear>" : "/claim farewell <text|clear>";
        if (args.length == 0) {
            usage(player, usage);
            return;
        }
        Claim claim = standing(player);
        if (claim == null) return;
        // "clear" is passed to the service unchanged along with any other text.
        String text = join(args, 0);
        String error = module.service().setText(player, claim, greeting, text);
        if (error != null) {
            fail(player, error, Text.ph("max", module.config().getInt("movement.max-greeting-length", 64)));
            return;
        }
        // Whether the text was cleared is read back from the claim after the service call, so the
        // message follows what was stored rather than what was typed.
        boolean cleared = (greeting ? claim.greeting() : claim.farewell()) == null;
        module.msg(player, cleared ? "greeting-cleared" : (greeting ? "greeting-set" : "farewell-set"), Text.ph("text", text));
        module.sound(player, "success");
    }

    private void teleport(Player player, String[] args) {
        if (args.length == 0) {
            usage(player, "/claim tp <claim>");
            return;
        }
        String wanted = join(args, 0);
        Claim found = null;
        // Checks every owned claim against both the typed name and its underscored form; the loop
        // does not stop early, so with duplicate names the last match wins.
        for (Claim claim : manager.owned(player.getUniqueId())) {
            if (claim.name().equalsIgnoreCase(wanted) || claim.name().replace(' ', '_').equalsIgnoreCase(wanted)) {
                found = claim;
            }
        }
        if (found == null) {
            // If no owned name matches, the input is tried as an id, allowed for the owner, for
            // admins, or for players with ACCESS trust in that claim.
            Claim byId = byId(wanted);
            if (byId != null && (byId.isOwner(player.getUniqueId())
                    || player.hasPermission("core.claims.admin")
                    || module.can(player, byId, TrustLevel.ACCESS))) {
                found = byId;
            }
        }
        if (found == null) {
            fail(player, "claim-not-found", Text.ph("claim", wanted));
            return;
        }
        module.menu().teleport(player, found);
    }

    // =====================================================================
    // Trust — shared by /trust and /claim trust
    // =====================================================================

    /** The claims {@code player} is trusting in, or null after telling them why not. */
    private List<Claim> trustTargets(Player player) {
        // Inside a claim, only that claim is the target and manager rights are needed; outside,
        // the configured switch decides whether all owned claims are targeted.
        Claim here = manager.at2D(player.getLocation());
        if (here != null) {
            if (!module.canManage(player, here)) {
                fail(player, "not-manager");
                return null;
            }
            return List.of(here);
        }
        if (!module.config().getBoolean("trust.outside-claim-applies-to-all", true)) {
            fail(player, "not-in-claim");
            return null;
        }
        List<Claim> owned = manager.owned(player.getUniqueId());
        if (owned.isEmpty()) {
            fail(player, "no-claims");
            return null;
        }
        // Returns a copy, so callers iterate a list that is independent of the manager's.
        return new ArrayList<>(owned);
    }

    private void trust(Player player, String[] args) {
        if (args.length == 0) {
            // With no arguments, a manager standing in a claim gets the trust menu.
            Claim here = manager.at2D(player.getLocation());
            if (here != null && module.canManage(player, here)) {
                module.menu().openTrust(player, here, 0);
                return;
            }
            usage(player, "/trust <player|public> [access|containers|build|manager]");
            return;
        }
        if (args[0].equalsIgnoreCase("public")) {
            // "public" is handled before level parsing and defaults to access.
            publicTrust(player, args.length > 1 ? args[1] : "access");
            return;
        }
        // Without a level argument, the configured default is used ("build" if unset); an
        // unparsable level in either place is refused.
        TrustLevel level = args.length > 1
                ? TrustLevel.parse(args[1])
                : TrustLevel.parse(module.config().getString("trust.default-level", "build"));
        if (level == null) {
            fail(player, "invalid-level", Text.ph("levels", String.join(", ", LEVELS)));
            return;
        }
        UUID target = module.resolve(args[0]);
        if (target == null) {
            fail(player, "never-joined", Text.ph("player", args[0]));
            return;
        }
        // Self-trust is refused before the target claims are worked out.
        if (target.equals(player.getUniqueId())) {
            fail(player, "trust-self");
            return;
        }
        List<Claim> claims = trustTargets(player);
        if (claims == null) return;
        String error = null;
        int done = 0;
        // Each claim is tried on its own: done counts successes, and error keeps the key of the
        // last failure.
        for (Claim claim : claims) {
            String result = module.service().trust(player, claim, target, level);
            if (result == null) done++;
            else error = result;
        }
        if (done == 0) {
            fail(player, error == null ? "not-manager" : error);
            return;
        }
        String name = module.playerName(target);
        TagResolver levelPh = Text.phParsed("level", module.service().trustName(level));
        // For a single claim the message names it; for several it reports how many succeeded.
        if (claims.size() == 1) {
            module.msg(player, "trusted", Text.ph("player", name), Text.ph("claim", claims.get(0).name()), levelPh);
        } else {
            module.msg(player, "trusted-all", Text.ph("player", name), Text.ph("count", done), levelPh);
        }
        module.sound(player, "trust");
        // Tell the trustee, if they are online.
        Player online = Bukkit.getPlayer(target);
        // The trustee is only told when online; the claim placeholder holds the claim's name, or
        // the success count when several claims were targeted.
        if (online != null) {
            module.msg(online, "you-were-trusted", Text.ph("owner", player.getName()), levelPh,
                    Text.ph("claim", claims.size() == 1 ? claims.get(0).name() : String.valueOf(done)));
        }
    }

    private void publicTrust(Player player, String rawLevel) {
        // "none" and "off" give a null level, which means public trust is removed; any other
        // unparsable word is refused below.
        TrustLevel level = rawLevel.equalsIgnoreCase("none") || rawLevel.equalsIgnoreCase("off")
                ? null : TrustLevel.parse(rawLevel);
        if (level == null && !rawLevel.equalsIgnoreCase("none") && !rawLevel.equalsIgnoreCase("off")) {
            fail(player, "invalid-level", Text.ph("levels", "access, containers, build, none"));
            return;
        }
        // Public trust is capped at BUILD, so "/trust public manager" grants build.
        if (level == TrustLevel.MANAGER) level = TrustLevel.BUILD;
        List<Claim> claims = trustTargets(player);
        if (claims == null) return;
        for (Claim claim : claims) {
            module.service().setPublicTrust(claim, level);
        }
        module.msg(player, level == null ? "public-removed" : "public-set",
                Text.phParsed("level", module.service().trustName(level)), Text.ph("count", claims.size()));
        module.sound(player, level == null ? "untrust" : "trust");
    }

    private void untrust(Player player, String[] args) {
        if (args.length == 0) {
            usage(player, "/untrust <player|all|public>");
            return;
        }
        // "public" and "all" are keywords checked before name lookup, so players literally named
        // that cannot be untrusted one by one here.
        if (args[0].equalsIgnoreCase("public")) {
            List<Claim> claims = trustTargets(player);
            if (claims == null) return;
            for (Claim claim : claims) {
                module.service().setPublicTrust(claim, null);
            }
            module.msg(player, "public-removed", Text.ph("count", claims.size()));
            module.sound(player, "untrust");
            return;
        }
        if (args[0].equalsIgnoreCase("all")) {
            List<Claim> claims = trustTargets(player);
            if (claims == null) return;
            int removed = 0;
            for (Claim claim : claims) {
                // Adds up the number of entries removed from each claim, so the message reports
                // the total across all target claims.
                removed += module.service().untrustAll(player, claim);
            }
            module.msg(player, "untrusted-all", Text.ph("count", removed));
            module.sound(player, "untrust");
            return;
        }
        UUID target = module.resolve(args[0]);
        if (target == null) {
            fail(player, "never-joined", Text.ph("player", args[0]));
            return;
        }
        List<Claim> claims = trustTargets(player);
        if (claims == null) return;
        String error = null;
        int done = 0;
        // Same per-claim loop as trust: done counts successes, and error keeps the last failure
        // key for the reply.
        for (Claim claim : claims) {
            String result = module.service().untrust(player, claim, target);
            if (result == null) done++;
            else error = result;
        }
        if (done == 0) {
            fail(player, error == null ? "not-trusted" : error, Text.ph("player", module.playerName(target)));
            return;
        }
        module.msg(player, "untrusted", Text.ph("player", module.playerName(target)),
                Text.ph("claim", claims.size() == 1 ? claims.get(0).name() : String.valueOf(done)));
        module.sound(player, "untrust");
    }

    private void trustList(Player player) {
        Claim claim = standing(player);
        if (claim == null) return;
        // Managers and anyone with a trust entry may view the list.
        if (!module.canManage(player, claim) && claim.trustOf(player.getUniqueId()) == null) {
            fail(player, "not-manager");
            return;
        }
        TagResolver[] base = module.service().placeholders(claim);
        lines(player, "trustlist-header", base);
        if (claim.trusted().isEmpty()) {
            lines(player, "trustlist-empty", base);
        } else {
            // Groups names by level in enum order and skips levels with nobody in them, so each
            // level line lists only its own players.
            for (TrustLevel level : TrustLevel.values()) {
                List<String> names = new ArrayList<>();
                for (Map.Entry<UUID, TrustLevel> entry : claim.trusted().entrySet()) {
                    if (entry.getValue() == level) names.add(module.playerName(entry.getKey()));
                }
                if (!names.isEmpty()) {
                    Text.sendPlain(player, module.raw("trustlist-line"),
                            Text.phParsed("level", module.service().trustName(level)),
                            Text.ph("players", String.join(", ", names)), Text.ph("count", names.size()));
                }
            }
        }
        // The public trust line is always sent, whether or not anyone is trusted.
        Text.sendPlain(player, module.raw("trustlist-public"), base);
        module.sound(player, "click");
    }

    private void ban(Player player, String[] args, boolean ban) {
        if (args.length == 0) {
            usage(player, ban ? "/claim ban <player>" : "/claim unban <player>");
            return;
        }
        Claim claim = standing(player);
        if (claim == null) return;
        UUID target = module.resolve(args[0]);
        if (target == null) {
            fail(player, "never-joined", Text.ph("player", args[0]));
            return;
        }
        // One handler serves ban and unban; the boolean selects the service call, the message and
        // the sound.
        String error = ban ? module.service().ban(player, claim, target) : module.service().unban(player, claim, target);
        if (error != null) {
            fail(player, error, Text.ph("player", module.playerName(target)));
            return;
        }
        module.msg(player, ban ? "banned" : "unbanned", Text.ph("player", module.playerName(target)),
                Text.ph("claim", claim.name()));
        module.sound(player, ban ? "ban" : "success");
    }

    // =====================================================================
    // /claimadmin
    // =====================================================================

    private void admin(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            lines(sender, "admin-help", Text.ph("label", label));
            return;
        }
        // Console senders get a null player, and subcommands that need a position or a menu check
        // for it.
        Player player = sender instanceof Player p ? p : null;
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "delete", "remove" -> {
                // A given id wins; otherwise a player's position is used, and the console without
                // an id ends up with null.
                Claim claim = args.length > 1 ? byId(args[1])
                        : player != null ? manager.at2D(player.getLocation()) : null;
                if (claim == null) {
                    fail(sender, args.length > 1 ? "claim-not-found" : "not-in-claim",
                            Text.ph("claim", args.length > 1 ? args[1] : ""));
                    return;
                }
                module.service().delete(claim);
                // The placeholders are taken from the claim object after deletion, so the message
                // still shows its details.
                module.msg(sender, "admin-deleted", module.service().placeholders(claim));
                if (player != null) {
                    module.visuals().hide(player);
                    module.sound(player, "abandon");
                }
            }
            case "deleteall" -> {
                if (args.length < 2) {
                    usage(sender, "/" + label + " deleteall <player>");
                    return;
                }
                UUID target = module.resolve(args[1]);
                if (target == null) {
                    fail(sender, "never-joined", Text.ph("player", args[1]));
                    return;
                }
                // Deletes from a copy of the owned list and reports the copy's size as the count.
                List<Claim> claims = new ArrayList<>(manager.owned(target));
                for (Claim claim : claims) module.service().delete(claim);
                module.msg(sender, "admin-deleted-all", Text.ph("player", module.playerName(target)),
                        Text.ph("count", claims.size()));
                if (player != null) module.sound(player, "abandon");
            }
            case "tp", "teleport" -> {
                if (player == null) {
                    fail(sender, "players-only");
                    return;
                }
                if (args.length < 2) {
                    usage(sender, "/" + label + " tp <id>");
                    return;
                }
                Claim claim = byId(args[1]);
                if (claim == null) {
                    fail(sender, "claim-not-found", Text.ph("claim", args[1]));
                    return;
                }
                module.menu().teleport(player, claim);
            }
            case "list" -> {
                if (player == null) {
                    fail(sender, "players-only");
                    return;
                }
                if (args.length < 2) {
                    usage(sender, "/" + label + " list <player|admin>");
                    return;
                }
                // "admin" and "server" open the list with a null owner; any other word is resolved
                // as a player.
                if (args[1].equalsIgnoreCase("admin") || args[1].equalsIgnoreCase("server")) {
                    module.menu().openList(player, null, 0);
                } else {
                    UUID target = module.resolve(args[1]);
                    if (target == null) {
                        fail(sender, "never-joined", Text.ph("player", args[1]));
                        return;
                    }
                    module.menu().openList(player, target, 0);
                }
            }
            case "adminclaim", "adminclaims", "admin" -> {
                if (player == null) {
                    fail(sender, "players-only");
                    return;
                }
                // Returns the new state, which selects the message and the sound.
                boolean on = module.toggleAdminMode(player);
                module.msg(player, on ? "admin-mode-on" : "admin-mode-off");
                module.sound(player, on ? "flag-on" : "flag-off");
            }
            case "giveblocks", "addblocks", "takeblocks", "removeblocks", "setblocks" ->
                    blocksAdmin(sender, label, sub, args);
            case "blocks" -> {
                if (args.length < 2) {
                    usage(sender, "/" + label + " blocks <player>");
                    return;
                }
                UUID target = module.resolve(args[1]);
                if (target == null) {
                    fail(sender, "never-joined", Text.ph("player", args[1]));
                    return;
                }
                sendBlocks(sender, target);
            }
            case "ignore", "bypass" -> {
                if (player == null) {
                    fail(sender, "players-only");
                    return;
                }
                ignore(player);
            }
            case "info" -> {
                Claim claim = args.length > 1 ? byId(args[1])
                        : player != null ? manager.at2D(player.getLocation()) : null;
                if (claim == null) {
                    fail(sender, args.length > 1 ? "claim-not-found" : "not-in-claim",
                            Text.ph("claim", args.length > 1 ? args[1] : ""));
                    return;
                }
                lines(sender, "admin-info", module.service().placeholders(claim));
                // The claim is only outlined when the admin is in the claim's world.
                if (player != null && player.getWorld().getName().equals(claim.worldName())) {
                    module.visuals().show(player, claim, module.visuals().styleFor(player, claim));
                }
            }
            default -> lines(sender, "admin-help", Text.ph("label", label));
        }
    }

    private void blocksAdmin(CommandSender sender, String label, String sub, String[] args) {
        // Expects [sub, player, amount]; unlike buying, zero is accepted here.
        if (args.length < 3) {
            usage(sender, "/" + label + " " + sub + " <player> <amount>");
            return;
        }
        UUID target = module.resolve(args[1]);
        if (target == null) {
            fail(sender, "never-joined", Text.ph("player", args[1]));
            return;
        }
        double parsed = Format.parseAmount(args[2]);
        // Rejects negative, fractional or oversized amounts, so the cast below is exact.
        if (parsed < 0 || parsed != Math.floor(parsed) || parsed > Integer.MAX_VALUE) {
            fail(sender, "invalid-number", Text.ph("input", args[2]));
            return;
        }
        long amount = (long) parsed;
        PlayerClaimData data = module.data(target);
        switch (sub) {
            case "giveblocks", "addblocks" -> data.blocks += amount;
            // Taking more than the balance clamps at zero; for example, 300 minus 500 gives 0.
            case "takeblocks", "removeblocks" -> data.blocks = Math.max(0, data.blocks - amount);
            default -> data.blocks = amount;
        }
        // Saved right after the change and before any message, so the stored total matches what is
        // reported.
        module.storage().savePlayer(data);
        module.msg(sender, "admin-blocks-changed", Text.ph("player", module.playerName(target)),
                Text.ph("total", data.blocks), Text.ph("remaining", module.remainingBlocks(target)));
        if (sender instanceof Player p) module.sound(p, "success");
        Player online = Bukkit.getPlayer(target);
        // The target is told only when online and not the sender, so an admin changing their own
        // blocks gets a single message.
        if (online != null && online != sender) {
            module.msg(online, "your-blocks-changed", Text.ph("total", data.blocks),
                    Text.ph("remaining", module.remainingBlocks(target)));
        }
    }

    // =====================================================================
    // Tab completion
    // =====================================================================

    private List<String> completeClaim(CommandSender sender, String[] args) {
        // Cast relies on /claim being player-only.
        Player player = (Player) sender;
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(SUBS);
            // "ignore" is offered only to admins, matching the permission check in ignore.
            if (player.hasPermission("core.claims.admin")) subs.add("ignore");
            return subs;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            return switch (sub) {
                case "trust" -> withPublic(CoreCommand.players());
                case "untrust" -> trustedNames(player);
                case "ban" -> CoreCommand.players();
                case "unban" -> {
                    Claim claim = manager.at2D(player.getLocation());
                    List<String> names = new ArrayList<>();
                    if (claim != null) {
                        for (UUID uuid : claim.banned()) names.add(module.playerName(uuid));
                    }
                    yield names;
                }
                case "expand" -> List.of("1", "5", "10", "-5");
                case "blocks" -> player.hasPermission("core.claims.admin") ? CoreCommand.players() : List.of();
                case "buyblocks", "buy" -> List.of("100", "500", "1000");
                case "greeting", "farewell" -> List.of("clear");
                case "abandonall" -> List.of("confirm");
                case "tp", "teleport", "home" -> ownClaimNames(player);
                default -> List.of();
            };
        }
        if (args.length == 3) {
            // For "public", manager is replaced by "none", matching what publicTrust accepts.
            if (sub.equals("trust")) return args[1].equalsIgnoreCase("public") ? List.of("access", "containers", "build", "none") : LEVELS;
            if (sub.equals("expand")) return DIRECTIONS;
        }
        return List.of();
    }

    private List<String> completeAdmin(CommandSender sender, String[] args) {
        if (args.length == 1) return ADMIN_SUBS;
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            return switch (sub) {
                case "list" -> withAdmin(CoreCommand.players());
                case "deleteall", "giveblocks", "takeblocks", "setblocks", "blocks" -> CoreCommand.players();
                // delete, tp and info take claim ids, so the suggestions are ids of nearby claims.
                case "delete", "tp", "info" -> nearbyIds(sender);
                default -> List.of();
            };
        }
        if (args.length == 3 && (sub.equals("giveblocks") || sub.equals("takeblocks") || sub.equals("setblocks"))) {
            return List.of("100", "1000", "5000");
        }
        return List.of();
    }

    private static List<String> withAdmin(List<String> names) {
        List<String> list = new ArrayList<>(names);
        list.add("admin");
        return list;
    }

    /**
     * Searches a 512 by 512 square centered on the player (256 blocks each way) and stops at 30
     * ids; the console gets an empty list.
     */
    private List<String> nearbyIds(CommandSender sender) {
        List<String> ids = new ArrayList<>();
        if (sender instanceof Player player) {
            Location at = player.getLocation();
            for (Claim claim : manager.overlapping(player.getWorld().getName(),
                    at.getBlockX() - 256, at.getBlockZ() - 256, at.getBlockX() + 256, at.getBlockZ() + 256, null)) {
                ids.add(String.valueOf(claim.id()));
                if (ids.size() >= 30) break;
            }
        }
        return ids;
    }
}
