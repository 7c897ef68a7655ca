/*
 * Wires the stacker feature into the plugin. onEnable registers its permissions, builds the mob,
 * item and spawner stackers, applies settings, loads stored spawners, registers the three as
 * listeners, spawns holograms for the loaded spawners and registers the /stacker command. The
 * stackers and the command call back into this class for shared services: world filtering,
 * foreign-holder detection, mob display names, formatted numbers, configured sounds, particles and
 * hologram text. It also keeps the two merge counters read by the info command. loadSettings runs
 * on enable and on admin reload; it refreshes the disabled-world set and each stacker's settings
 * and replaces the repeating mob merge timer.
 */
package com.norsaria.modules.stacker;

import com.norsaria.NorsaRia;
import com.norsaria.text.Text;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stacks mobs, dropped items and spawners.
 */
public final class StackerModule extends com.norsaria.module.Module {

    /**
     * Only the admin node is attached under core.admin; admin and no-silk default to operators,
     * and the others default to everyone.
     */
    static final String PERM_ADMIN = "core.stacker.admin";
    static final String PERM_MINE = "core.stacker.spawner.mine";
    static final String PERM_NO_SILK = "core.stacker.spawner.nosilk";
    static final String PERM_STACK = "core.stacker.spawner.stack";
    static final String PERM_GUI = "core.stacker.spawner.gui";

    /**
     * Prefix of this module's persistent keys; foreign() relies on it to tell stacker keys apart
     * from other keys in the same namespace.
     */
    static final String KEY_PREFIX = "stacker";

    /**
     * Running merge totals since enable, exposed through mobMerges() and itemMerges(); being
     * atomic, concurrent increments are not lost.
     */
    private final AtomicLong mobMerges = new AtomicLong();
    private final AtomicLong itemMerges = new AtomicLong();

    /**
     * The plugin's key namespace, captured in onEnable and compared against in foreign().
     */
    private String namespace;
    /**
     * Lower-cased world names; it starts empty so worldEnabled can be called before settings are
     * read.
     */
    private Set<String> disabledWorlds = Set.of();
    private MobStacker mobs;
    private ItemStacker items;
    private SpawnerStacker spawners;
    /**
     * The repeating mob merge timer; null while mob stacking is disabled.
     */
    private BukkitTask mergeTask;

    /** Creates the module. */
    public StackerModule(NorsaRia plugin) {
        super(plugin, "stacker");
    }

    @Override
    public String displayName() {
        return "Stacker";
    }

    @Override
    public String description() {
        return "Stacks mobs, dropped items and spawners (with holograms and spawner pickup)";
    }

    @Override
    public Material icon() {
        return Material.SPAWNER;
    }

    @Override
    protected void onEnable() {
        registerPermission(PERM_ADMIN, PermissionDefault.OP, true);
        registerPermission(PERM_MINE, PermissionDefault.TRUE, false);
        registerPermission(PERM_NO_SILK, PermissionDefault.OP, false);
        registerPermission(PERM_STACK, PermissionDefault.TRUE, false);
        registerPermission(PERM_GUI, PermissionDefault.TRUE, false);

        namespace = plugin.key("x").getNamespace();
        // The three stackers are built before loadSettings because it calls into each of them.
        mobs = new MobStacker(this);
        items = new ItemStacker(this);
        spawners = new SpawnerStacker(this);

        // Settings are applied before stored spawners are loaded and before the listeners start
        // receiving events.
        loadSettings();
        spawners.load();

        listen(mobs);
        listen(items);
        listen(spawners);
        // Holograms are spawned only after spawner data has been loaded, so loaded stacks have
        // something to render.
        spawners.spawnLoadedHolograms();

        StackerCommand handler = new StackerCommand(this);
        command("stacker").aliases("stackers").permission(PERM_ADMIN)
                .description("Stacker admin commands")
                .executor(handler::execute).completer(handler::complete).register();
    }

    @Override
    protected void onDisable() {
        // Guards against a disable that arrives before onEnable assigned the spawner stacker.
        if (spawners != null) {
            spawners.shutdown();
        }
    }

    /** Re-reads settings from the config and re-renders holograms (admin reload). */
    void reloadSettings() {
        // The config is reloaded first so loadSettings sees the new values; holograms are then
        // re-rendered with the new formats.
        reloadConfig();
        loadSettings();
        spawners.refreshAllHolograms();
    }

    private void loadSettings() {
        Set<String> worlds = new HashSet<>();
        for (String world : config().getStringList("disabled-worlds")) {
            worlds.add(world.toLowerCase(Locale.ROOT));
        }
        disabledWorlds = worlds;

        mobs.load();
        items.load();
        spawners.loadSettings();

        // The old timer is cancelled before a new one is scheduled, so reloads never leave two
        // merge passes running; if mobs are now disabled, no timer remains.
        if (mergeTask != null) {
            mergeTask.cancel();
        }
        mergeTask = null;
        if (mobs.enabled()) {
            // The interval in ticks is floored at 20, so a config value of 5 still runs every 20
            // ticks; the default is 100.
            long interval = Math.max(20, config().getLong("mobs.merge-interval-ticks", 100));
            mergeTask = timer(mobs::mergeTask, interval, interval);
        }
    }

    private void registerPermission(String node, PermissionDefault def, boolean adminChild) {
        if (Bukkit.getPluginManager().getPermission(node) != null) {
            return; // already registered; adding it again would throw
        }
        Permission permission = new Permission(node, def);
        Bukkit.getPluginManager().addPermission(permission);
        if (adminChild) {
            // After registration the node is linked under core.admin with value true, so holders
            // of core.admin are granted it.
            permission.addParent("core.admin", true);
        }
    }

    MobStacker mobs() {
        return mobs;
    }

    ItemStacker items() {
        return items;
    }

    SpawnerStacker spawners() {
        return spawners;
    }

    AtomicLong mobMerges() {
        return mobMerges;
    }

    AtomicLong itemMerges() {
        return itemMerges;
    }

    /** Namespaced key builder: {@code stacker_<name>} in the plugin's namespace. */
    NamespacedKey key(String name) {
        return plugin.key(KEY_PREFIX + "_" + name);
    }

    /** True when stacking is allowed in the given world. */
    boolean worldEnabled(World world) {
        // Null worlds count as disabled; the check is case-insensitive because both sides are
        // lower-cased.
        return world != null && !disabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * True when the entity or container must be left alone: it is marked as an NPC, or it carries
     * a key in the plugin's namespace that does not belong to the stacker.
     */
    boolean foreign(PersistentDataHolder holder) {
        if (holder instanceof Entity entity && entity.hasMetadata("NPC")) {
            return true;
        }
        for (NamespacedKey key : holder.getPersistentDataContainer().getKeys()) {
            // A key such as <namespace>:stacker_count belongs to the module and is ignored, while
            // any other key in the plugin namespace marks the holder as foreign; keys in other
            // namespaces never count.
            if (key.getNamespace().equals(namespace) && !key.getKey().startsWith(KEY_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /** Display name configured for a mob type (falls back to a pretty-printed type name). */
    String mobName(EntityType type) {
        // Custom names are read from names.<lower-case type>, for example names.zombie; an empty
        // string counts as unset.
        String custom = config().getString("names." + type.name().toLowerCase(Locale.ROOT));
        return custom != null && !custom.isEmpty() ? custom : Format.pretty(type.name());
    }

    /** Formats a count for display. */
    static String number(long value) {
        return Format.number(value);
    }

    /** Plays a configured effect sound to one player; missing sections are silent no-ops. */
    void sound(Player player, String key) {
        ConfigurationSection section = config().getConfigurationSection("sounds." + key);
        if (section == null || player == null) {
            return;
        }
        Fx.sound(player, section.getString("sound"), (float) section.getDouble("volume", 1),
                (float) section.getDouble("pitch", 1));
    }

    /** Plays a configured effect sound at a location; missing sections are silent no-ops. */
    void sound(Location at, String key) {
        ConfigurationSection section = config().getConfigurationSection("sounds." + key);
        if (section == null || at == null) {
            return;
        }
        Fx.sound(at, section.getString("sound"), (float) section.getDouble("volume", 1),
                (float) section.getDouble("pitch", 1));
    }

    /** Spawns a configured particle burst at a location; missing sections are silent no-ops. */
    void particles(Location at, String key) {
        ConfigurationSection section = config().getConfigurationSection("effects." + key);
        if (section == null || at == null || at.getWorld() == null) {
            return;
        }
        Particle particle = Fx.particle(section.getString("particle"), null);
        // A missing or unknown particle, or a count of zero or less, skips the effect; count
        // defaults to 10, spread to 0.3 and speed to 0.02.
        int count = section.getInt("count", 10);
        if (particle == null || count <= 0) {
            return;
        }
        Fx.spawn(at, particle, count, section.getDouble("spread", 0.3), section.getDouble("speed", 0.02));
    }

    /** Renders a hologram format, substituting the formatted amount and mob name. */
    Component name(String format, String nameKey, String name, long amount) {
        // Both amount and count are bound to the same formatted number, so a format may use
        // either; the name goes under the caller's key through phParsed.
        return Text.parse(format,
                Text.ph("amount", number(amount)),
                Text.ph("count", number(amount)),
                Text.phParsed(nameKey, name));
    }
}
