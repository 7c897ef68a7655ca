/*
 * Runs the jump pad feature: it loads block-type pad rules from the module config and individually
 * placed pads from jumppads.yml, then hands movement detection to a Launcher. On each move the
 * Launcher calls back into worldEnabled, pad and typeAt. Placed pads live in an insertion-ordered
 * map keyed by JumpPad.key, and the list numbering, tp indices and the numbering savePads writes
 * all follow that order. Every set or remove rewrites the whole file. onEnable loads settings and
 * pads before it creates the Launcher and starts the timers, because both read these maps from
 * their first run.
 */
package com.norsaria.modules.jumppads;

import com.norsaria.NorsaRia;
import com.norsaria.module.Module;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public final class JumpPadsModule extends Module {

    /**
     * Checked by Launcher before every launch and granted to everyone by default, while PERM_ADMIN
     * gates the whole jumppad command.
     */
    static final String PERM_USE = "core.jumppads.use";
    static final String PERM_ADMIN = "core.jumppads.admin";
    /**
     * Offered unfiltered as completions for the first argument; any other first word, or none,
     * falls through to the help text in execute.
     */
    private static final List<String> SUBS = List.of("set", "remove", "list", "tp", "help");

    /**
     * Insertion order matters here: list prints pads 1..n in this order, tp indexes into the same
     * order, and savePads numbers its entries by it.
     */
    private final Map<String, JumpPad> pads = new LinkedHashMap<>();
    /**
     * Several PadType rules may share one material; typeAt tries them in the order they appear in
     * the config and stops at the first match.
     */
    private final Map<Material, List<PadType>> types = new EnumMap<>(Material.class);
    /**
     * Lowercased world names. An empty set means every world is enabled.
     */
    private final Set<String> worlds = new HashSet<>();

    private Launcher launcher;
    private File file;
    private Particle trail;
    /**
     * Advanced once per idle-particle run and used to turn the three-particle spinner a little
     * further each time.
     */
    private int idleTick;

    public JumpPadsModule(NorsaRia plugin) {
        super(plugin, "jumppads");
    }

    @Override public String displayName() { return "Jump Pads"; }
    @Override public String description() { return "Launch pads with trails and no fall damage"; }
    @Override public Material icon() { return Material.SLIME_BLOCK; }

    @Override
    protected void onEnable() {
        // Use permission defaults to true and is not placed under core.admin; the admin permission
        // defaults to op and is.
        permission(PERM_USE, PermissionDefault.TRUE, false);
        permission(PERM_ADMIN, PermissionDefault.OP, true);
        loadSettings();

        this.file = dataFile("jumppads.yml");
        loadPads();

        // Created after loadPads and loadSettings so its first move event and tick already see
        // filled maps.
        this.launcher = new Launcher(this);
        listen(launcher);
        // The launcher tick (trails, landing checks) is scheduled with period 1, and idle pad
        // particles with period 10.
        timer(launcher::tick, 1L, 1L);
        timer(this::idleParticles, 10L, 10L);

        command("jumppad").aliases("jumppads", "jp").permission(PERM_ADMIN)
                .description("Manage jump pads")
                .executor(this::execute).completer(this::complete).register();
    }

    @Override
    protected void onDisable() {
        // launcher stays null if onDisable runs without onEnable having reached its creation.
        if (launcher != null) launcher.clear();
        pads.clear();
        types.clear();
    }

    // ==================================================================
    // permissions / config
    // ==================================================================

    private static void permission(String name, PermissionDefault def, boolean adminChild) {
        // Skips registration when the name already exists, e.g. on a module re-enable, because
        // Bukkit's addPermission throws for a duplicate name.
        if (Bukkit.getPluginManager().getPermission(name) != null) return;
        Permission perm = new Permission(name, def);
        Bukkit.getPluginManager().addPermission(perm);
        // Makes the permission a child of core.admin, so anyone holding core.admin also receives
        // it.
        if (adminChild) perm.addParent("core.admin", true);
    }

    private void loadSettings() {
        worlds.clear();
        // Stored lowercased so worldEnabled can compare world names case-insensitively.
        for (String world : config().getStringList("enabled-worlds")) {
            worlds.add(world.toLowerCase(Locale.ROOT));
        }

        trail = Fx.particle(config().getString("trail.particle"), Particle.FIREWORK);

        types.clear();
        ConfigurationSection root = config().getConfigurationSection("pad-types");
        if (root == null) return;
        // Each child key of pad-types is a type id. Entries that are not sections, or that set
        // enabled to false, are skipped.
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s != null && !s.getBoolean("enabled", true)) continue;
            if (s == null) continue;

            // A missing material name, an unknown one, or an item that is not a block is logged
            // and the type is skipped.
            Material block = Material.matchMaterial(s.getString("block", ""));
            if (block == null || !block.isBlock()) {
                plugin.getLogger().warning("[jumppads] pad-types." + id + ".block is not a block.");
                continue;
            }
            String belowName = s.getString("below", "");
            // With no below name the type matches whatever is underneath. An unrecognised name
            // also becomes null through matchMaterial and so behaves the same way.
            Material below = belowName == null || belowName.isEmpty() ? null
                    : Material.matchMaterial(belowName);
            // A type without its own trail uses the global trail particle read just above.
            Particle t = Fx.particle(s.getString("trail"), trail);

            // Power and height default to 2.0 and 0.9, the same defaults loadPads uses for placed
            // pads.
            types.computeIfAbsent(block, k -> new ArrayList<>())
                    .add(new PadType(id, block, below, s.getDouble("power", 2.0),
                            s.getDouble("height", 0.9), t));
        }
    }

    // ==================================================================
    // data
    // ==================================================================

    private void loadPads() {
        pads.clear();
        // loadConfiguration on a file that does not exist yet yields an empty configuration, so
        // root is null and the module starts with no pads.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yaml.getConfigurationSection("pads");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;
            // A yaw is passed only when the entry has the key and is otherwise null. savePads
            // writes that key only for fixed pads.
            JumpPad pad = new JumpPad(s.getString("world"),
                    s.getInt("x"), s.getInt("y"), s.getInt("z"),
                    s.getDouble("power", 2.0), s.getDouble("height", 0.9),
                    s.contains("yaw") ? (float) s.getDouble("yaw") : null);
            // Entries without a world are dropped. Two entries for the same block share a key, so
            // the later one wins.
            if (pad.world() != null) pads.put(pad.key(), pad);
        }
    }

    /**
     * Builds a fresh document numbered 0..n-1 in map order, so entries removed from the map
     * disappear from the file entirely.
     */
    private void savePads() {
        YamlConfiguration yaml = new YamlConfiguration();
        int i = 0;
        for (JumpPad pad : pads.values()) {
            String p = "pads." + (i++) + ".";
            yaml.set(p + "world", pad.world());
            yaml.set(p + "x", pad.x());
            yaml.set(p + "y", pad.y());
            yaml.set(p + "z", pad.z());
            yaml.set(p + "power", pad.power());
            yaml.set(p + "height", pad.height());
            // The yaw is cast to double so YAML stores a plain number, which loadPads reads back
            // with getDouble.
            if (pad.fixed()) yaml.set(p + "yaw", (double) pad.yaw());
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed save is only logged; the in-memory map keeps the change until the next
            // load.
            plugin.getLogger().log(Level.SEVERE, "Could not save jumppads.yml", e);
        }
    }

    // ==================================================================
    // queries (used by the launcher)
    // ==================================================================

    boolean worldEnabled(World world) {
        // For example, with enabled-worlds [Lobby], a world named "lobby" is enabled. With an
        // empty list every world is.
        return worlds.isEmpty() || worlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    JumpPad pad(Block block) {
        // Returns null straight away when no pads are placed, without building a key for every
        // move event.
        return pads.isEmpty() ? null : pads.get(JumpPad.key(block));
    }

    /**
     * Looks up the rules for the block's material, then checks the block directly below against
     * each rule. For example, if SLIME_BLOCK has a rule with below IRON_BLOCK listed before a rule
     * with no below, slime on iron picks the first rule and slime on dirt picks the second.
     */
    PadType typeAt(Block block) {
        List<PadType> list = types.get(block.getType());
        if (list == null) return null;
        Material under = block.getRelative(0, -1, 0).getType();
        for (PadType type : list) {
            if (type.below() == null || type.below() == under) return type;
        }
        return null;
    }

    /**
     * Global trail used by placed pads; type pads carry their own.
     */
    Particle trailParticle() { return trail; }

    private void idleParticles() {
        // The settings are read from config on every run rather than cached in a field.
        if (!config().getBoolean("idle-particles.enabled", true) || pads.isEmpty()) return;
        Particle p = Fx.particle(config().getString("idle-particles.particle"), Particle.HAPPY_VILLAGER);
        double range = config().getDouble("idle-particles.range", 16.0);
        idleTick++;
        for (JumpPad pad : pads.values()) {
            Location top = pad.top();
            // Skips pads whose world is not available (top is null) or whose chunk is not loaded;
            // x >> 4 gives the chunk coordinate, e.g. x = -17 gives chunk -2.
            if (top == null || !top.getWorld().isChunkLoaded(pad.x() >> 4, pad.z() >> 4)) continue;
            // Particles spawn only when at least one player is within range of the pad.
            if (top.getWorld().getNearbyPlayers(top, range).isEmpty()) continue;
            // The angle grows 0.6 rad per run. Three particles sit 120 degrees apart on a circle
            // of radius 0.4, so the group appears to rotate.
            double angle = idleTick * 0.6;
            for (int i = 0; i < 3; i++) {
                double a = angle + i * Math.PI * 2 / 3;
                top.getWorld().spawnParticle(p, top.getX() + Math.cos(a) * 0.4,
                        top.getY(), top.getZ() + Math.sin(a) * 0.4, 1, 0, 0, 0, 0);
            }
        }
    }

    // ==================================================================
    // command
    // ==================================================================

    private void execute(CommandSender sender, String label, String[] args) {
        // No arguments shows help, and so does any unrecognised subcommand through the default
        // branch.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "set" -> set(sender, args);
            case "remove" -> remove(sender);
            case "list" -> list(sender, label);
            case "tp" -> tp(sender, args);
            default -> {
                for (String line : config().getStringList("messages.help")) {
                    Text.sendPlain(sender, line, Text.ph("label", label));
                }
            }
        }
    }

    private void set(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            Text.send(sender, plugin.getConfig().getString("messages.players-only"));
            return;
        }

        // Defaults apply when arguments are omitted: args[1] is power and args[2] is height. The
        // limits are read fresh on each use.
        double power = config().getDouble("defaults.power", 2.0);
        double height = config().getDouble("defaults.height", 0.9);
        double maxPower = config().getDouble("limits.max-power", 6.0);
        double maxHeight = config().getDouble("limits.max-height", 4.0);
        try {
            if (args.length >= 2) power = Double.parseDouble(args[1]);
            if (args.length >= 3) height = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            msg(sender, "usage", Text.ph("usage", "/jumppad set [power] [height] [look|fixed]"));
            return;
        }
        // NaN needs its own check because "NaN" parses and every comparison with it is false.
        // Infinity fails the upper bound. Both bounds are inclusive, so 0 and the maximum are
        // accepted.
        if (Double.isNaN(power) || Double.isNaN(height)
                || power < 0 || power > maxPower || height < 0 || height > maxHeight) {
            msg(sender, "out-of-range", Text.ph("max-power", maxPower), Text.ph("max-height", maxHeight));
            return;
        }

        // The optional fourth argument must be look or fixed; any other word gets the usage
        // message instead of defaulting to look.
        boolean fixed = args.length >= 4 && args[3].equalsIgnoreCase("fixed");
        if (args.length >= 4 && !fixed && !args[3].equalsIgnoreCase("look")) {
            msg(sender, "usage", Text.ph("usage", "/jumppad set [power] [height] [look|fixed]"));
            return;
        }

        // The pad is the solid block the player is targeting within 6 blocks.
        Block block = player.getTargetBlockExact(6);
        if (block == null || block.getType().isAir()) {
            msg(sender, "look-at-block");
            return;
        }

        // Stays null for look pads. For fixed pads, for example, yaw 97 gives 97/15 = 6.47, which
        // rounds to 6, giving 90.
        Float yaw = null;
        if (fixed) {
            // Snap the player's yaw to the nearest multiple of 15 degrees.
            yaw = Math.round(player.getLocation().getYaw() / 15f) * 15f;
        }

        JumpPad pad = new JumpPad(block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                power, height, yaw);
        // Setting a pad on a block that already has one replaces its values; LinkedHashMap keeps
        // the old position, so its list and tp index stay the same.
        pads.put(pad.key(), pad);
        savePads();

        // yaw is non-null whenever fixed is true, so the unboxing cast is reached only for fixed
        // pads; it truncates the degrees to an int for display.
        msg(sender, "set", Text.ph("power", power), Text.ph("height", height),
                Text.phParsed("direction", fixed
                        ? raw("direction-fixed").replace("<yaw>", String.valueOf((int) (float) yaw))
                        : raw("direction-look")));
        Sfx.of(config(), "sounds.admin").play(player);
        Location top = pad.top();
        if (top != null) Fx.burst(top, Particle.HAPPY_VILLAGER, 20, 0.15);
    }

    private void remove(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            Text.send(sender, plugin.getConfig().getString("messages.players-only"));
            return;
        }
        Block block = player.getTargetBlockExact(6);
        // The pad is removed as it is looked up, so the map is only touched when a key matches.
        JumpPad pad = block == null ? null : pads.remove(JumpPad.key(block));
        if (pad == null && block != null) {
            // Fall back to a pad directly below the targeted block.
            pad = pads.remove(JumpPad.key(block.getRelative(0, -1, 0)));
        }
        if (pad == null) {
            msg(sender, "not-a-pad");
            return;
        }
        // The file is written only after something was actually removed.
        savePads();
        msg(sender, "removed");
        Sfx.of(config(), "sounds.admin").play(player);
    }

    private void list(CommandSender sender, String label) {
        // types.size() counts distinct pad block materials, not individual PadType rules.
        msg(sender, "list-header", Text.ph("count", pads.size()), Text.ph("types", types.size()));
        int i = 1;
        for (JumpPad pad : pads.values()) {
            // The index and command label are substituted into the raw line text before sending.
            // The index is 1-based, matching what tp expects.
            Text.sendPlain(sender, raw("list-line")
                            .replace("{index}", String.valueOf(i))
                            .replace("{label}", label),
                    Text.ph("location", pad.world() + ", " + pad.x() + ", " + pad.y() + ", " + pad.z()),
                    Text.ph("power", pad.power()),
                    Text.ph("height", pad.height()),
                    Text.phParsed("direction", pad.fixed()
                            ? raw("direction-fixed").replace("<yaw>", String.valueOf((int) (float) pad.yaw()))
                            : raw("direction-look")));
            i++;
        }
        if (pads.isEmpty()) Text.sendPlain(sender, raw("list-none"));
    }

    private void tp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            Text.send(sender, plugin.getConfig().getString("messages.players-only"));
            return;
        }
        // index stays -1 when the argument is missing or not a number, which lands in the usage
        // branch below.
        int index = -1;
        try {
            if (args.length >= 2) index = Integer.parseInt(args[1]);
        } catch (NumberFormatException ignored) {
        }
        if (index < 1 || index > pads.size()) {
            // Math.max keeps the usage text as "<1-1>" even when no pads exist.
            msg(sender, "usage", Text.ph("usage", "/jumppad tp <1-" + Math.max(1, pads.size()) + ">"));
            return;
        }
        // Copies the values into a list to reach the pad by position in insertion order.
        JumpPad pad = new ArrayList<>(pads.values()).get(index - 1);
        Location top = pad.top();
        if (top == null) {
            msg(sender, "world-not-loaded");
            return;
        }
        // Keep the player's facing and place them 1.5 blocks behind the pad.
        top.setYaw(player.getLocation().getYaw());
        // yawVector(yaw) times -1.5 points backwards along the player's facing. For example, yaw 0
        // gives the offset (0, 0, -1.5). add changes top itself before it is passed on.
        plugin.teleports().teleport(player, top.add(Launcher.yawVector(top.getYaw()).multiply(-1.5)));
    }

    private List<String> complete(CommandSender sender, String[] args) {
        // Completions are not filtered by what has been typed so far.
        if (args.length == 1) return SUBS;
        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "set" -> switch (args.length) {
                case 2 -> List.of("1.5", "2", "3", "4");
                case 3 -> List.of("0.6", "0.9", "1.2", "1.8");
                case 4 -> List.of("look", "fixed");
                default -> List.of();
            };
            case "tp" -> {
                List<String> numbers = new ArrayList<>();
                for (int i = 1; i <= pads.size(); i++) numbers.add(String.valueOf(i));
                // Pad numbers are suggested only for the argument right after tp.
                yield args.length == 2 ? numbers : List.of();
            }
            default -> List.of();
        };
    }
}
