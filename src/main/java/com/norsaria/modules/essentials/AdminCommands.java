/*
 * Registers and runs a set of moderation and utility commands (killing, teleporting, player info,
 * lightning, fire, per-player time and weather, mob spawning, world broadcasts, the online list,
 * facing and height readouts) on top of the owning EssentialsModule. register() must run first: it
 * fills the mob-name list that the spawnmob completer returns, then wires each command name,
 * permission, aliases, executor and tab completer into the module. Executors read their limits
 * from the module config on every call, send text through module message keys and hand movement to
 * the plugin's teleport service, whose callback reports success. whois is the one command that
 * leaves the main thread, doing storage lookups asynchronously before returning to the scheduler
 * to reply.
 */
package com.norsaria.modules.essentials;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.compat.Compat;
import com.norsaria.service.PrefixProvider;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;

/** The moderation commands: kill, whois, smite, burn, spawnmob, ptime, list and friends. */
final class AdminCommands {

    /**
     * Compass names indexed by yaw in 45-degree steps, where yaw 0 is south and 90 is west, so
     * index 2 is west, 4 north and 6 east; direction() relies on this order.
     */
    private static final String[] DIRECTIONS =
            {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};

    private final EssentialsModule module;
    private final NorsaRia plugin;
    /**
     * A MiniMessage parser limited to colour, gradient, rainbow, decoration and reset tags, so
     * coloured broadcasts cannot use any other tag kind; it is built once per instance.
     */
    private final MiniMessage safe = MiniMessage.builder().tags(TagResolver.builder()
            .resolver(StandardTags.color()).resolver(StandardTags.gradient()).resolver(StandardTags.rainbow())
            .resolver(StandardTags.decorations()).resolver(StandardTags.reset()).build()).build();
    /**
     * Lower-case names of living, spawnable entity types other than the player, sorted; it stays
     * null until register() runs, and mobCompleter returns it directly.
     */
    private List<String> mobNames;

    AdminCommands(EssentialsModule module) {
        this.module = module;
        this.plugin = module.plugin();
    }

    void register() {
        // The same filter as spawnmob's validity check, so tab completion only offers types the
        // command will accept.
        mobNames = Arrays.stream(EntityType.values())
                .filter(t -> t.isSpawnable() && t.isAlive() && t != EntityType.PLAYER)
                .map(t -> t.name().toLowerCase(Locale.ROOT)).sorted().toList();

        module.cmd("kill", "core.kill").aliases("slay").executor(this::kill).completer(names()).register();
        module.cmd("tpall", "core.tpall").executor(this::tpall).completer(names()).register();
        module.cmd("tppos", "core.tppos").aliases("tpcoords").playerOnly().executor(this::tppos)
                .completer(this::tpposCompleter).register();
        module.cmd("getpos", "core.getpos").aliases("coords", "whereami", "position").executor(this::getpos)
                .completer(others("core.getpos.others")).register();
        module.cmd("whois", "core.whois").aliases("pinfo", "playerinfo").executor(this::whois)
                .completer(names()).register();
        module.cmd("smite", "core.smite").aliases("lightning", "strike", "thor").executor(this::smite)
                .completer(others("core.smite.others")).register();
        module.cmd("jump", "core.jump").aliases("jumpto", "j").playerOnly()
                .executor((s, l, a) -> jump((Player) s)).completer((s, a) -> List.of()).register();
        module.cmd("burn", "core.burn").aliases("ignite").executor(this::burn).completer(this::burnCompleter).register();
        module.cmd("extinguish", "core.extinguish").aliases("ext").executor(this::extinguish)
                .completer(others("core.extinguish.others")).register();
        module.cmd("ptime", "core.ptime").aliases("playertime").executor(this::ptime).completer(this::ptimeCompleter).register();
        module.cmd("pweather", "core.pweather").aliases("playerweather").executor(this::pweather)
                .completer(this::pweatherCompleter).register();
        module.cmd("spawnmob", "core.spawnmob").aliases("mob", "spawnentity").playerOnly()
                .executor(this::spawnmob).completer(this::mobCompleter).register();
        module.cmd("broadcastworld", "core.broadcastworld").aliases("bcw", "bcastworld")
                .executor(this::broadcastWorld).completer((s, a) -> List.of()).register();
        module.cmd("list", "core.list").aliases("online", "who", "players")
                .executor((s, l, a) -> list(s)).completer((s, a) -> List.of()).register();
        module.cmd("compass", "core.compass").aliases("direction").playerOnly()
                .executor((s, l, a) -> compass((Player) s)).completer((s, a) -> List.of()).register();
        module.cmd("depth", "core.depth").aliases("height").playerOnly()
                .executor((s, l, a) -> depth((Player) s)).completer((s, a) -> List.of()).register();
    }

    /**
     * Completes online names visible to the sender for the first argument only.
     */
    private CoreCommand.Completer names() {
        return (sender, args) -> args.length == 1 ? module.visibleNames(sender) : List.of();
    }

    /**
     * Like names(), but offers names only when the sender holds the given permission to target
     * others; otherwise it returns an empty list.
     */
    private CoreCommand.Completer others(String permission) {
        return (sender, args) -> args.length == 1 && sender.hasPermission(permission)
                ? module.visibleNames(sender) : List.of();
    }

    // ---- kill ----

    private void kill(CommandSender sender, String label, String[] args) {
        if (args.length == 0) { module.usage(sender, "kill", label); return; }
        // Any argument starting with "@" is forwarded whole to the vanilla kill command as the
        // same sender, skipping the exemption check below.
        if (args[0].startsWith("@")) {
            // Selector syntax ("@e[type=...]") is vanilla's business.
            Bukkit.dispatchCommand(sender, "minecraft:kill " + String.join(" ", args));
            return;
        }
        Player target = module.findOnline(sender, args[0]);
        // A null lookup result ends the command here without any further message from this method.
        if (target == null) return;
        // Exempt players can still kill themselves, and senders holding core.kill.force override
        // the exemption for anyone.
        if (target.hasPermission("core.kill.exempt") && !(sender instanceof Player p && p.equals(target))
                && !sender.hasPermission("core.kill.force")) {
            module.fail(sender, "kill-exempt", Text.ph("player", target.getName()));
            return;
        }
        // The position is read before health is set to zero, so the smoke, damage particles and
        // sound are placed where the target died.
        Location at = target.getLocation();
        target.setHealth(0);
        Fx.spawn(at.clone().add(0, 1, 0), Particle.LARGE_SMOKE, 30, 0.4, 0.03);
        Fx.spawn(at.clone().add(0, 1, 0), Particle.DAMAGE_INDICATOR, 15, 0.4, 0.1);
        module.playAt(at, "kill");
        module.msg(sender, "kill", Text.ph("player", target.getName()));
    }

    // ---- tpall ----

    private void tpall(CommandSender sender, String label, String[] args) {
        Player destination;
        // With an argument the named player is the destination; without one a player sender pulls
        // everyone to themselves, and the console must name someone.
        if (args.length > 0) {
            destination = module.findOnline(sender, args[0]);
        } else if (sender instanceof Player p) {
            destination = p;
        } else {
            module.usage(sender, "tpall", label);
            return;
        }
        if (destination == null) return;
        int count = 0;
        Location to = destination.getLocation();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The destination is never moved onto itself, and vanished or exempt players are left
            // in place.
            if (player.equals(destination) || (player.equals(sender) && args.length == 0)) continue;
            if (EssentialsModule.isVanished(player) || player.hasPermission("core.tpall.exempt")) continue;
            // count tallies requested teleports, not completed ones, since success is only known
            // inside the asynchronous callback.
            count++;
            plugin.teleports().teleport(player, to, 0, ok -> {
                if (ok) module.msg(player, "tpall-teleported", Text.ph("player", destination.getName()));
            });
        }
        // When nobody qualified the sender gets a failure message and no sound.
        if (count == 0) {
            module.fail(sender, "tpall-nobody");
            return;
        }
        module.msg(sender, "tpall", Text.ph("count", count), Text.ph("player", destination.getName()));
        if (sender instanceof Player p) module.play(p, "teleport");
    }

    // ---- tppos ----

    private void tppos(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        if (args.length < 3) { module.usage(sender, "tppos", label); return; }

        // The world defaults to the player's own; an optional fourth argument names another world
        // and fails if no loaded world matches.
        World world = player.getWorld();
        if (args.length > 3) {
            world = Bukkit.getWorld(args[3]);
            if (world == null) {
                module.fail(sender, "world-not-found", Text.ph("world", args[3]));
                return;
            }
        }
        Location base = player.getLocation();
        Location to;
        try {
            // Without a ".", a bare integer is taken to mean the block, so aim at its centre.
            to = new Location(world,
                    axis(base.getX(), args[0], true),
                    axis(base.getY(), args[1], false),
                    axis(base.getZ(), args[2], true),
                    base.getYaw(), base.getPitch());
        } catch (NumberFormatException e) {
            // A NumberFormatException from any of the three axis parses ends the command with the
            // usage message, not an error.
            module.usage(sender, "tppos", label);
            return;
        }
        // X and Z must stay within the configured limit (default 29,999,984) and Y within 64 below
        // the world's minimum height to 512 above its maximum; for example y = -200 in a world
        // with minimum -64 is rejected because -200 < -128.
        double limit = module.config().getDouble("tppos.max-coordinate", 29_999_984);
        if (Math.abs(to.getX()) > limit || Math.abs(to.getZ()) > limit
                || to.getY() < world.getMinHeight() - 64 || to.getY() > world.getMaxHeight() + 512) {
            module.fail(sender, "tppos-out-of-bounds");
            return;
        }
        // The player's current yaw and pitch were copied into the target location, so only the
        // position changes.
        plugin.teleports().teleport(player, to, 0, ok -> {
            if (ok) module.msg(player, "tppos", Text.ph("location", Locations.pretty(to)));
        });
    }

    /** "~" and "~offset" are relative reads; bare integers are block positions (take the centre). */
    private static double axis(double base, String input, boolean centre) {
        // A relative value adds its offset to the current coordinate: with base 10.3, "~" gives
        // 10.3 and "~5" gives 15.3; the centring rule is not applied to relative values.
        if (input.startsWith("~")) {
            return base + (input.length() == 1 ? 0.0 : Double.parseDouble(input.substring(1)));
        }
        double value = Double.parseDouble(input);
        // X and Z are centred but Y is not: "100" gives 100.5 and "-3" gives -2.5, while "100.0"
        // stays 100.0 and a Y of "64" stays 64.0.
        return centre && !input.contains(".") ? value + 0.5 : value;
    }

    // ---- getpos ----

    private void getpos(CommandSender sender, String label, String[] args) {
        // Argument 0 names another player, and targetOrSelf is given the base permission and usage
        // key; a null result ends the command.
        Player target = module.targetOrSelf(sender, args, 0, "core.getpos", "getpos", label);
        if (target == null) return;
        Location at = target.getLocation();
        // {coords} is a bare block position, ready to paste into tppos or a /setblock.
        String coords = at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ();
        // The sender looking up themselves gets the "getpos" message; anyone else gets
        // "getpos-other", which also carries the player placeholder.
        boolean self = sender instanceof Player p && p.equals(target);
        Text.send(sender, EssentialsModule.literal(module.raw(self ? "getpos" : "getpos-other"), "coords", coords),
                Text.ph("player", target.getName()),
                Text.ph("world", at.getWorld().getName()),
                Text.ph("x", String.format(Locale.US, "%.2f", at.getX())),
                Text.ph("y", String.format(Locale.US, "%.2f", at.getY())),
                Text.ph("z", String.format(Locale.US, "%.2f", at.getZ())),
                Text.ph("yaw", String.format(Locale.US, "%.1f", at.getYaw())),
                Text.ph("pitch", String.format(Locale.US, "%.1f", at.getPitch())),
                Text.ph("direction", module.raw("direction-" + direction(at.getYaw()))),
                Text.ph("biome", Format.pretty(at.getBlock().getBiome().getKey().getKey())));
        if (sender instanceof Player p) module.play(p, "info");
    }

    // ---- jump ----

    private void jump(Player player) {
        // The search range is the configured distance (default 120) but never less than 5 blocks;
        // getTargetBlockExact returns null when nothing solid is within it.
        int range = Math.max(5, module.config().getInt("jump.max-distance", 120));
        Block block = player.getTargetBlockExact(range);
        if (block == null) {
            module.fail(player, "jump-no-block", Text.ph("range", range));
            return;
        }
        // When something is built above the targeted block, climb to the first free gap over it;
        // otherwise the player lands on top of it.
        Location to = block.getWorld().getHighestBlockAt(block.getX(), block.getZ()).getY() > block.getY()
                ? safeAbove(block) : block.getLocation().add(0.5, 1.0, 0.5);
        Location now = player.getLocation();
        // Yaw and pitch are copied from the current location so the player keeps facing the same
        // way after the jump.
        to.setYaw(now.getYaw());
        to.setPitch(now.getPitch());
        plugin.teleports().teleport(player, to, 0, ok -> {
            if (ok) module.msg(player, "jump");
        });
    }

    /** The first pair of passable blocks above {@code block} (searching at most 64 up), centred in it. */
    private static Location safeAbove(Block block) {
        // The search starts one block above the given block and stops at the first block whose own
        // space and the one above it are both passable, enough for a standing player.
        Block check = block.getRelative(0, 1, 0);
        // The loop climbs at most 64 times, so if no gap is found the last checked block, 65 above
        // the start block, is returned anyway.
        for (int i = 0; i < 64 && !(check.isPassable() && check.getRelative(0, 1, 0).isPassable()); i++) {
            check = check.getRelative(0, 1, 0);
        }
        // The location is centred on X and Z, with the feet at the bottom of the found block.
        return check.getLocation().add(0.5, 0, 0.5);
    }

    // ---- whois ----

    private void whois(CommandSender sender, String label, String[] args) {
        if (args.length == 0) { module.usage(sender, "whois", label); return; }
        // An exact online name is tried first; failing that, each online player's plain nickname
        // is compared case-insensitively, and when several match the last one in iteration order
        // wins.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                String nick = module.nicks().plainNick(online);
                if (nick != null && nick.equalsIgnoreCase(args[0])) target = online;
            }
        }
        // A target hidden from the sender is treated as not online and falls through to the
        // offline lookup, so the reply does not reveal that they are connected.
        if (target != null && !module.hiddenFrom(target, sender)) {
            whoisOnline(sender, target);
            return;
        }
        String name = args[0];
        // The UUID lookup, offline user load and last_seen query run off the main thread; the
        // reply is then scheduled back on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            UUID id = plugin.users().findUuid(name);
            User user = id == null ? null : plugin.users().loadOffline(id);
            // With no UUID the query is skipped and an empty list stands in, which reaches the
            // never-joined branch because user is also null.
            List<Long> lastSeen = id == null ? List.of() : plugin.database().query(
                    "SELECT last_seen FROM users WHERE uuid = ?", rs -> rs.getLong(1), id.toString());
            Bukkit.getScheduler().runTask(plugin, () -> {
                // If the module was disabled while the lookup ran, nothing is sent.
                if (!module.isEnabled()) return;
                if (user == null) {
                    module.fail(sender, "never-joined", Text.ph("player", name));
                    return;
                }
                // A missing row or a stored 0 both display last seen as "?".
                long seen = lastSeen.isEmpty() ? 0 : lastSeen.get(0);
                // The uuid_copy literal carries the raw UUID string for the message template,
                // separately from the uuid placeholder.
                sendLines(sender, "whois-offline",
                        new String[]{"uuid_copy", user.uuid().toString()},
                        Text.ph("player", user.name()),
                        Text.ph("uuid", user.uuid()),
                        Text.ph("balance", plugin.economy().format(plugin.economy().balance(user.uuid()))),
                        Text.ph("playtime", Format.time(user.playtime())),
                        Text.ph("first_join", module.date(user.firstJoin())),
                        Text.ph("last_seen", seen == 0 ? "?" : module.date(seen)),
                        Text.ph("nick", user.settingOr("essentials.nick-plain", "-")));
            });
        });
    }

    private void whoisOnline(CommandSender sender, Player target) {
        User user = plugin.users().get(target);
        AttributeInstance max = Compat.maxHealth(target);
        // The address is only shown to senders holding its own permission.
        String ip = target.getAddress() == null ? "?" : target.getAddress().getAddress().getHostAddress();
        if (!sender.hasPermission("core.whois.ip")) ip = module.raw("whois-hidden");
        sendLines(sender, "whois-online", new String[]{"uuid_copy", target.getUniqueId().toString()},
                Text.ph("player", target.getName()),
                Text.ph("uuid", target.getUniqueId()),
                Text.ph("nick", module.nicks().plainNick(target) == null ? "-" : module.nicks().plainNick(target)),
                Text.ph("ip", ip),
                Text.ph("gamemode", Format.pretty(target.getGameMode().name())),
                Text.ph("health", String.format(Locale.US, "%.1f/%.0f", target.getHealth(), max == null ? 20.0 : max.getValue())),
                Text.ph("food", target.getFoodLevel()),
                Text.ph("level", target.getLevel()),
                Text.ph("location", Locations.pretty(target.getLocation())),
                Text.ph("balance", plugin.economy().format(plugin.economy().balance(target.getUniqueId()))),
                Text.ph("playtime", Format.time(user.playtime())),
                Text.ph("first_join", module.date(user.firstJoin())),
                Text.ph("ping", target.getPing()),
                Text.ph("op", yesNo(target.isOp())),
                Text.ph("fly", yesNo(target.getAllowFlight())),
                Text.ph("afk", yesNo(module.afk().isAfk(target))),
                Text.ph("vanished", yesNo(EssentialsModule.isVanished(target))),
                Text.ph("rank", plugin.prefixes().rankId(target)),
                Text.ph("client", target.getClientBrandName() == null ? "?" : target.getClientBrandName()));
    }

    /**
     * Turns a boolean into the configured yes or no text, so these words are translatable through
     * the message keys.
     */
    private String yesNo(boolean value) {
        return module.raw(value ? "yes" : "no");
    }

    /** Sends each configured line of a message, falling back to the single message when none are set. */
    private void sendLines(CommandSender sender, String key, String[] literals, TagResolver... placeholders) {
        // A multi-line message is a string list under messages.<key>; when that list is empty the
        // single message for the same key is used as one line.
        List<String> lines = module.config().getStringList("messages." + key);
        if (lines.isEmpty()) lines = List.of(module.raw(key));
        for (String line : lines) {
            // Each line gets the literal name/value pairs applied first, then the shared
            // placeholders; the info sound plays once after all lines.
            Text.sendPlain(sender, EssentialsModule.literal(line, literals), placeholders);
        }
        if (sender instanceof Player p) module.play(p, "info");
    }

    // ---- smite ----

    private void smite(CommandSender sender, String label, String[] args) {
        // With smite.damage false the strike is only a visual effect that hurts nothing.
        boolean damage = module.config().getBoolean("smite.damage", true);
        if (args.length > 0) {
            // Naming a target requires core.smite.others even when the sender names themselves.
            if (!sender.hasPermission("core.smite.others")) {
                module.noPermission(sender);
                return;
            }
            Player target = module.findOnline(sender, args[0]);
            if (target == null) return;
            strike(target.getLocation(), damage);
            module.msg(sender, "smite-other", Text.ph("player", target.getName()));
            // The target is told separately unless the sender struck themselves.
            if (!(sender instanceof Player p) || !p.equals(target)) {
                module.msg(target, "smite-target");
            }
            return;
        }
        if (sender instanceof Player player) {
            // Without an argument a player strikes the block they look at, within the configured
            // range (default 120, never below 5); the console gets the usage message instead.
            Block block = player.getTargetBlockExact(Math.max(5,
                    module.config().getInt("smite.max-distance", 120)));
            if (block == null) {
                module.fail(player, "smite-no-block");
                return;
            }
            // The strike lands centred on the block's top face.
            strike(block.getLocation().add(0.5, 1, 0.5), damage);
            module.msg(player, "smite");
        } else {
            module.usage(sender, "smite", label);
        }
    }

    private void strike(Location at, boolean damage) {
        if (damage) at.getWorld().strikeLightning(at);
        else at.getWorld().strikeLightningEffect(at);
        // The spark burst is drawn half a block above the strike point in both modes.
        Fx.burst(at.clone().add(0, 0.5, 0), Particle.ELECTRIC_SPARK, 40, 0.3);
    }

    // ---- burn / extinguish ----

    private void burn(CommandSender sender, String label, String[] args) {
        if (args.length < 1) { module.usage(sender, "burn", label); return; }
        Player target = module.findOnline(sender, args[0]);
        if (target == null) return;
        // The cap comes from config (default 300) but is at least 1, and an explicit seconds
        // argument that fails to parse becomes -1, which the range check rejects.
        int max = Math.max(1, module.config().getInt("burn.max-seconds", 300));
        int seconds = args.length > 1 ? EssentialsModule.parseInt(args[1], -1)
                : module.config().getInt("burn.default-seconds", 5);
        // The configured default is checked against the same range as a typed value, so a default
        // above the cap also fails.
        if (seconds < 1 || seconds > max) {
            module.fail(sender, "burn-invalid", Text.ph("max", max));
            return;
        }
        // Fire duration is in ticks at 20 per second, so 30 seconds sets 600 ticks.
        target.setFireTicks(seconds * 20);
        Fx.spawn(target.getLocation().add(0, 1, 0), Particle.FLAME, 30, 0.4, 0.05);
        module.playAt(target.getLocation(), "burn");
        module.msg(sender, "burn", Text.ph("player", target.getName()), Text.ph("seconds", seconds));
    }

    private void extinguish(CommandSender sender, String label, String[] args) {
        Player target = module.targetOrSelf(sender, args, 0, "core.extinguish", "extinguish", label);
        if (target == null) return;
        // Both real fire ticks and the visual-only fire flag are cleared, so the player stops
        // burning and stops looking like they burn.
        target.setFireTicks(0);
        target.setVisualFire(false);
        Fx.spawn(target.getLocation().add(0, 1, 0), Particle.SPLASH, 40, 0.4, 0.1);
        Fx.spawn(target.getLocation().add(0, 1, 0), Particle.CLOUD, 10, 0.3, 0.02);
        module.feedback(sender, target, "extinguish", "extinguish");
    }

    // ---- ptime / pweather ----

    private void ptime(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                // With no arguments a player is told their own time: "normal" when the time is
                // relative with a zero offset, otherwise the time of day modulo 24,000.
                String state = player.isPlayerTimeRelative() && player.getPlayerTimeOffset() == 0L
                        ? module.raw("ptime-state-normal")
                        : String.valueOf(player.getPlayerTime() % 24_000);
                module.msg(player, "ptime-current", Text.ph("time", state));
                module.play(player, "info");
            } else {
                module.usage(sender, "ptime", label);
            }
            return;
        }
        // The optional target is argument 1, because argument 0 is the time value.
        Player target = module.targetOrSelf(sender, args, 1, "core.ptime", "ptime", label);
        if (target == null) return;
        String input = EssentialsModule.lower(args[0]);
        // "reset", "normal" and "sync" all return the player to the world's time.
        if (input.equals("reset") || input.equals("normal") || input.equals("sync")) {
            target.resetPlayerTime();
            module.feedback(sender, target, "ptime-reset", "time");
            return;
        }
        // Named times map to fixed ticks, except day and night, which come from config with
        // defaults 1,000 and 13,000.
        Long ticks = switch (input) {
            case "day", "morning" -> module.config().getLong("ptime.day", 1_000L);
            case "noon", "midday" -> 6_000L;
            case "sunset", "evening" -> 12_000L;
            case "night" -> module.config().getLong("ptime.night", 13_000L);
            case "midnight" -> 18_000L;
            case "sunrise", "dawn" -> 23_000L;
            default -> {
                try {
                    // Every "t" is removed before parsing, so "6000t" reads as 6000; values
                    // outside 0 to 23,999 or that fail to parse become null.
                    long parsed = Long.parseLong(input.replace("t", ""));
                    yield parsed >= 0 && parsed < 24_000 ? parsed : null;
                } catch (NumberFormatException e) {
                    yield null;
                }
            }
        };
        if (ticks == null) {
            module.fail(sender, "ptime-invalid", Text.ph("input", args[0]));
            return;
        }
        // Frozen sets an absolute time; relative sets an offset that keeps ticking along with world time.
        boolean frozen = module.config().getBoolean("ptime.freeze", true);
        if (frozen) target.setPlayerTime(ticks, false);
        else target.setPlayerTime(Math.floorMod(ticks - target.getWorld().getTime(), 24_000L), true);
        // The confirmation echoes the lowered input, such as "noon", rather than the tick value.
        module.feedback(sender, target, "ptime-set", "time", Text.ph("time", input));
        // A yellow dust ring at the player's feet marks the change, after the feedback message.
        Fx.dustRing(target.getLocation().add(0, 0.2, 0), Color.fromRGB(0xFACC15), 0.8, 20);
    }

    private void pweather(CommandSender sender, String label, String[] args) {
        if (args.length == 0) { module.usage(sender, "pweather", label); return; }
        // The weather word is argument 0 and the optional target argument 1.
        Player target = module.targetOrSelf(sender, args, 1, "core.pweather", "pweather", label);
        if (target == null) return;
        switch (EssentialsModule.lower(args[0])) {
            case "clear", "sun", "sunny" -> {
                target.setPlayerWeather(WeatherType.CLEAR);
                module.feedback(sender, target, "pweather-clear", "weather");
            }
            case "rain", "storm", "downfall" -> {
                target.setPlayerWeather(WeatherType.DOWNFALL);
                module.feedback(sender, target, "pweather-rain", "weather");
            }
            case "reset", "normal", "sync" -> {
                target.resetPlayerWeather();
                module.feedback(sender, target, "pweather-reset", "weather");
            }
            default -> module.fail(sender, "pweather-invalid", Text.ph("input", args[0]));
        }
    }

    // ---- spawnmob ----

    private void spawnmob(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) { module.usage(sender, "spawnmob", label); return; }
        EntityType type;
        try {
            // Upper-casing and stripping "MINECRAFT:" lets "zombie", "ZOMBIE" and
            // "minecraft:zombie" all resolve to the same enum constant; an unknown name throws and
            // becomes null.
            type = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            type = null;
        }
        // The same living, spawnable, non-player rule as mobNames, so items, projectiles and the
        // like are refused.
        if (type == null || !type.isSpawnable() || !type.isAlive() || type == EntityType.PLAYER) {
            module.fail(sender, "spawnmob-unknown", Text.ph("input", args[0]));
            return;
        }
        if (!player.hasPermission("core.spawnmob.bypass-blacklist")) {
            // Blacklist entries are matched case-insensitively against the enum name, and holders
            // of the bypass permission skip the check entirely.
            for (String blocked : module.config().getStringList("spawnmob.blacklist")) {
                if (blocked.equalsIgnoreCase(type.name())) {
                    module.fail(sender, "spawnmob-blacklisted", Text.ph("mob", Format.pretty(type.name())));
                    return;
                }
            }
        }
        int max = Math.max(1, module.config().getInt("spawnmob.max-amount", 25));
        int amount = args.length > 1 ? EssentialsModule.parseInt(args[1], -1) : 1;
        // A count that fails to parse becomes -1 and is rejected; counts above the configured cap
        // (default 25, at least 1) are only allowed with core.spawnmob.bypass-limit.
        if (amount < 1 || (amount > max && !player.hasPermission("core.spawnmob.bypass-limit"))) {
            module.fail(sender, "spawnmob-invalid-amount", Text.ph("max", max));
            return;
        }
        amount = Math.min(amount, 500); // a hard ceiling even for the flag-holders
        Block block = player.getTargetBlockExact(Math.max(5, module.config().getInt("spawnmob.max-distance", 64)));
        // Mobs appear at the first standing gap above the targeted block within range (default 64,
        // at least 5), or at the player's own position when no block is targeted.
        Location at = block == null ? player.getLocation() : safeAbove(block);

        int spawned = 0;
        for (int i = 0; i < amount; i++) {
            Entity entity = at.getWorld().spawnEntity(at, type, CreatureSpawnEvent.SpawnReason.COMMAND);
            // Entities that are not valid after spawning are left out of the count, so the success
            // message reports only those that stayed in the world.
            if (entity.isValid()) spawned++;
        }
        if (spawned == 0) {
            module.fail(sender, "spawnmob-failed");
            return;
        }
        Fx.spawn(at.clone().add(0, 0.5, 0), Particle.POOF, 25, 0.4, 0.05);
        module.playAt(at, "spawnmob");
        module.msg(sender, "spawnmob", Text.ph("amount", spawned), Text.ph("mob", Format.pretty(type.name())));
    }

    // ---- broadcastworld ----

    private void broadcastWorld(CommandSender sender, String label, String[] args) {
        if (args.length == 0) { module.usage(sender, "broadcastworld", label); return; }
        String[] words = args;
        World world;
        // A player broadcasts to their own world using every argument as the message; the console
        // must give a world name as the first argument plus at least one word.
        if (sender instanceof Player player) {
            world = player.getWorld();
        } else {
            world = Bukkit.getWorld(args[0]);
            if (world == null || args.length < 2) {
                module.usage(sender, "broadcastworld-console", label);
                return;
            }
            words = Arrays.copyOfRange(args, 1, args.length);
        }
        String message = String.join(" ", words);
        // Senders with the colour permission get the restricted parser; everyone else's text is
        // sent literally, so tag characters show as typed.
        Component body = sender.hasPermission("core.broadcastworld.color")
                ? safe.deserialize(message) : Component.text(message);
        List<String> lines = module.config().getStringList("broadcastworld.format");
        // Without a configured format each player receives the bare message as one line.
        if (lines.isEmpty()) lines = List.of("<message>");
        for (Player player : world.getPlayers()) {
            for (String line : lines) {
                // An empty format line is sent as a single space rather than an empty string.
                Text.sendPlain(player, line.isEmpty() ? " " : line, Text.ph("message", body),
                        Text.ph("sender", sender.getName()),
                        Text.ph("world", world.getName()));
            }
            module.play(player, "broadcast");
        }
        // The console always gets one line prefixed with the world name, whatever the player
        // format is.
        Text.sendPlain(Bukkit.getConsoleSender(), "[" + world.getName() + "] <message>",
                Text.ph("message", body));
    }

    // ---- list ----

    private void list(CommandSender sender) {
        PrefixProvider prefixes = plugin.prefixes();
        List<Player> visible = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!module.hiddenFrom(player, sender)) visible.add(player);
        }
        // Players are sorted by prefix weight, highest first, then by lower-cased name.
        visible.sort(Comparator.<Player>comparingInt(p -> -prefixes.weight(p))
                .thenComparing(p -> p.getName().toLowerCase(Locale.ROOT)));

        // A LinkedHashMap keeps groups in first-appearance order, so groups follow the weight
        // order from the sort and members stay name-sorted within each group.
        Map<String, List<Player>> groups = new LinkedHashMap<>();
        for (Player player : visible) {
            groups.computeIfAbsent(prefixes.rankId(player), k -> new ArrayList<>()).add(player);
        }
        module.msg(sender, "list-header", Text.ph("online", visible.size()), Text.ph("max", Bukkit.getMaxPlayers()));

        String entry = module.raw("list-entry");
        String separator = module.raw("list-separator");
        String afkTag = module.raw("list-afk");
        String vanishTag = module.raw("list-vanished");
        for (Map.Entry<String, List<Player>> group : groups.entrySet()) {
            Component names = Component.empty();
            boolean first = true;
            for (Player player : group.getValue()) {
                // The separator goes between entries only, never before the first.
                if (!first) names = names.append(Text.parse(separator));
                first = false;
                names = names.append(Text.parse(entry, Text.ph("name", module.nicks().nameComponent(player)),
                        Text.ph("player", player.getName()),
                        Text.phParsed("afk", module.afk().isAfk(player) ? afkTag : ""),
                        Text.phParsed("vanished", EssentialsModule.isVanished(player) ? vanishTag : "")));
            }
            // The group title is the prefix of the group's first player, trimmed; a null or blank
            // prefix falls back to the prettified rank id.
            String prefix = prefixes.prefix(group.getValue().get(0));
            String groupName = prefix == null || prefix.isBlank() ? Format.pretty(group.getKey()) : prefix.trim();
            Text.sendPlain(sender, module.raw("list-group"), Text.phParsed("group", groupName),
                    Text.ph("count", group.getValue().size()), Text.ph("players", names));
        }
        // The header is always sent, and the empty notice follows it when no visible players are
        // online.
        if (visible.isEmpty()) module.msg(sender, "list-empty");
        if (sender instanceof Player p) module.play(p, "info");
    }

    // ---- compass / depth ----

    private void compass(Player player) {
        float yaw = player.getLocation().getYaw();
        module.msg(player, "compass",
                Text.ph("direction", module.raw("direction-" + direction(yaw))),
                Text.ph("degrees", Math.round(((yaw % 360) + 360) % 360)));
        module.play(player, "info");
    }

    static String direction(float yaw) {
        // The yaw is wrapped into 0..360, divided into 45-degree sectors and rounded; the final
        // modulo 8 folds a rounded 8 back to 0. For example -100 wraps to 260, 260 / 45 = 5.78
        // rounds to 6, "east"; 350 gives 7.78, rounds to 8, folds to 0, "south".
        int index = Math.round((((yaw % 360) + 360) % 360) / 45f) % 8;
        return DIRECTIONS[index];
    }

    private void depth(Player player) {
        int sea = player.getWorld().getSeaLevel();
        int y = player.getLocation().getBlockY();
        // The block Y minus the world's sea level picks the message: at y 40 with sea level 63 the
        // difference is -23, giving depth-below with 23 blocks.
        int diff = y - sea;
        String key = diff > 0 ? "depth-above" : diff < 0 ? "depth-below" : "depth-at";
        module.msg(player, key, Text.ph("blocks", Math.abs(diff)), Text.ph("y", y), Text.ph("sea", sea));
        module.play(player, "info");
    }

    // ---- completers ----

    private List<String> tpposCompleter(CommandSender sender, String[] args) {
        // The console gets no suggestions because the offered values come from the sender's own
        // position.
        if (!(sender instanceof Player player)) return List.of();
        Location at = player.getLocation();
        return switch (args.length) {
            // Each axis offers the player's current block coordinate or "~"; the fourth argument
            // offers every loaded world name.
            case 1 -> List.of(String.valueOf(at.getBlockX()), "~");
            case 2 -> List.of(String.valueOf(at.getBlockY()), "~");
            case 3 -> List.of(String.valueOf(at.getBlockZ()), "~");
            case 4 -> Bukkit.getWorlds().stream().map(World::getName).toList();
            default -> List.of();
        };
    }

    private List<String> burnCompleter(CommandSender sender, String[] args) {
        // The second argument offers a few common durations, which are not checked against the
        // configured cap here.
        if (args.length == 1) return module.visibleNames(sender);
        return args.length == 2 ? List.of("5", "10", "30", "60") : List.of();
    }

    private List<String> ptimeCompleter(CommandSender sender, String[] args) {
        // Only the first alias of each named time is offered, plus reset and a sample tick value.
        if (args.length == 1) return List.of("day", "noon", "sunset", "night", "midnight", "sunrise", "reset", "6000");
        return args.length == 2 && sender.hasPermission("core.ptime.others") ? module.visibleNames(sender) : List.of();
    }

    private List<String> pweatherCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) return List.of("clear", "rain", "reset");
        return args.length == 2 && sender.hasPermission("core.pweather.others") ? module.visibleNames(sender) : List.of();
    }

    private List<String> mobCompleter(CommandSender sender, String[] args) {
        // This returns the list built in register(), so it holds null if completion runs before
        // registration.
        if (args.length == 1) return mobNames;
        return args.length == 2 ? List.of("1", "5", "10") : List.of();
    }
}
