package com.norsaria.modules.spawn;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import static com.norsaria.text.Text.ph;
import static com.norsaria.text.Text.send;

/**
 * Main hub/spawn features: the {@code /spawn} command, automatic join and respawn
 * teleports, and a void rescue that brings falling players back to spawn.
 *
 * <p>There are two spawn locations:
 * <ul>
 *   <li><b>main</b> — where {@code /spawn}, respawns and the void rescue send players.</li>
 *   <li><b>newbie</b> — where first-time joiners are sent (set with
 *       {@code /setspawn newbie}); if unset, it falls back to main.</li>
 * </ul>
 * They're set in-game with {@code /setspawn} and persisted to {@code spawn.yml}.
 */
public final class SpawnModule extends com.norsaria.module.Module implements Listener {

    /**
     * Key in spawn.yml and accepted /setspawn argument; newbie entries fall back to this slot when
     * unset.
     */
    private static final String MAIN = "main";
    private static final String NEWBIE = "newbie";

    /** Players with a rescue teleport in progress — guards against double rescues. */
    private final Set<UUID> rescuing = new HashSet<>();
    /** Lowercased world names the void rescue applies to (or "*" for all). */
    private final Set<String> voidWorlds = new HashSet<>();
    private boolean voidAllWorlds;
    private int voidY;

    private File dataFile;
    private YamlConfiguration data;

    public SpawnModule(NorsaRia plugin) {
        super(plugin, "spawn");
    }

    @Override public String displayName() { return "Spawn"; }
    @Override public String description() { return "/spawn, join & respawn handling, void protection"; }
    @Override public Material icon() { return Material.BEACON; }

    @Override
    protected void onEnable() {
        dataFile = dataFile("spawn.yml");
        data = YamlConfiguration.loadConfiguration(dataFile);
        listen(this);

        command("spawn").aliases("hub", "lobby").permission("core.spawn")
                .description("Teleport to spawn")
                .executor(this::spawnCommand)
                .completer((sender, args) -> args.length == 1 && sender.hasPermission("core.spawn.others")
                        ? CoreCommand.players() : List.of())
                .register();

        command("setspawn").permission("core.setspawn").playerOnly()
                .description("Set the server spawn")
                .executor((sender, label, args) -> setSpawn((Player) sender, label, args))
                .completer((sender, args) -> args.length == 1 ? List.of(MAIN, NEWBIE) : List.of())
                .register();

        // Cache the void-rescue targets from config.
        voidWorlds.clear();
        // Names are lowercased so protectedWorld can match world names regardless of case. An
        // entry of "*" covers every world.
        config().getStringList("void.worlds").forEach(w -> voidWorlds.add(w.toLowerCase(Locale.ROOT)));
        voidAllWorlds = voidWorlds.contains("*");
        voidY = config().getInt("void.y-level", -70);

        if (config().getBoolean("void.enabled", true)) {
            // Clamped to at least one tick, so a zero or negative setting can't become a
            // non-positive timer period. The same value is used as the first delay.
            long interval = Math.max(1L, config().getLong("void.check-interval-ticks", 5L));
            timer(this::checkVoid, interval, interval);
        }
    }

    @Override
    protected void onDisable() {
        // Pending rescues don't carry over a disable and re-enable.
        rescuing.clear();
    }

    // ------------------------------------------------------------------
    // Spawn locations
    // ------------------------------------------------------------------

    /**
     * Build the spawn location for {@code type} ("main" or "newbie"). The "newbie"
     * slot falls back to "main" if unset, and everything falls back to the default
     * world's real spawn point if even that is missing.
     */
    public Location spawn(String type) {
        // This can return null when neither slot parses and the world-spawn fallback is off or no
        // worlds are loaded. Every caller checks for that.
        Location loc = Locations.parse(data.getString(type));
        if (loc == null && !type.equals(MAIN)) {
            loc = Locations.parse(data.getString(MAIN));
        }
        if (loc == null && config().getBoolean("fallback-to-world-spawn", true)) {
            if (!Bukkit.getWorlds().isEmpty()) {
                // Adds 0.5 on X and Z so the player lands in the middle of the spawn block rather
                // than on its corner.
                loc = Bukkit.getWorlds().get(0).getSpawnLocation().add(0.5, 0.0, 0.5);
            }
        }
        return loc;
    }

    private void saveData() {
        try {
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save spawn.yml", e);
        }
    }

    // ------------------------------------------------------------------
    // /spawn
    // ------------------------------------------------------------------

    private void spawnCommand(CommandSender sender, String label, String[] args) {
        if (args.length > 0) {
            // Sending someone else to spawn.
            if (!sender.hasPermission("core.spawn.others")) {
                send(sender, plugin.getConfig().getString("messages.no-permission"));
                return;
            }
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                send(sender, plugin.getConfig().getString("messages.player-not-found"), ph("player", args[0]));
                return;
            }
            Location spawn = spawn(MAIN);
            if (spawn == null) {
                msg(sender, "not-set");
                return;
            }
            // Only the target gets the success message, naming the sender. The sender is told
            // right away, before any warmup finishes.
            sendToSpawn(target, spawn, config().getInt("others-warmup", 0), "sent-by-admin", ph("player", sender.getName()));
            msg(sender, "sent-other", ph("player", target.getName()));
            return;
        }

        // With no argument, only a player can be sent, so console gets the usage message.
        if (!(sender instanceof Player player)) {
            msg(sender, "usage-console", ph("label", label));
            return;
        }
        Location spawn = spawn(MAIN);
        if (spawn == null) {
            msg(player, "not-set");
            sound(player, "error");
            return;
        }
        msg(player, "teleporting");
        sendToSpawn(player, spawn, config().getInt("teleport-warmup", -1), "teleported");
    }

    // ------------------------------------------------------------------
    // /setspawn
    // ------------------------------------------------------------------

    private void setSpawn(Player player, String label, String[] args) {
        // Lowercased so "MAIN" or "Newbie" are accepted. No argument means main.
        String type = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : MAIN;
        if (!type.equals(MAIN) && !type.equals(NEWBIE)) {
            msg(player, "usage-setspawn", ph("label", label));
            sound(player, "error");
            return;
        }
        Location loc = player.getLocation();
        data.set(type, Locations.serialize(loc));
        saveData();

        // Keep the vanilla world spawn in step with the main spawn.
        if (type.equals(MAIN) && config().getBoolean("set-world-spawn", true)) {
            // Only main updates the vanilla world spawn. Newbie is only stored in spawn.yml.
            loc.getWorld().setSpawnLocation(loc);
        }
        msg(player, type.equals(MAIN) ? "set" : "set-newbie", ph("location", Locations.pretty(loc)));
        sound(player, "set");
        // Quick dust ring + beam so the player can see exactly where spawn now is.
        Fx.dustRing(loc.clone().add(0, 0.1, 0), Color.fromRGB(0xA855F7), 1.2, 30);
        Fx.beam(loc, org.bukkit.Particle.END_ROD, 3.0, 0.25);
    }

    // ------------------------------------------------------------------
    // Teleporting to spawn
    // ------------------------------------------------------------------

    private void sendToSpawn(Player player, Location base, int warmup, String successKey, TagResolver... resolvers) {
        // The teleport service gets its own copy, so it never holds the caller's Location.
        Location destination = base.clone();
        plugin.teleports().teleport(player, destination, warmup, success -> {
            // The callback can run after a warmup, by which time the player may have left. A
            // failed teleport gets no message or effects.
            if (!success || !player.isOnline()) return;
            // A null key makes the arrival silent apart from effects, as used for returning
            // players on join.
            if (successKey != null) msg(player, successKey, resolvers);
            arrivalEffects(player);
        });
    }

    /** The configurable arrival celebration: particles, sound, title, potion effects. */
    private void arrivalEffects(Player player) {
        ConfigurationSection arrival = config().getConfigurationSection("arrival");
        // A missing arrival section turns effects off entirely. An existing section defaults to
        // enabled.
        if (arrival == null || !arrival.getBoolean("enabled", true)) return;

        Location loc = player.getLocation();

        // Particles — a burst at the player plus a ring on the floor.
        Particle particle = Fx.particle(arrival.getString("particle", "TOTEM_OF_UNDYING"), Particle.TOTEM_OF_UNDYING);
        Fx.burst(loc.clone().add(0, 1, 0), particle, arrival.getInt("particle-count", 40),
                arrival.getDouble("particle-speed", 0.25));
        Fx.dustRing(loc.clone().add(0, 0.1, 0), Color.fromRGB(0xEC4899), 1.0, 24);

        sound(player, "arrival");

        String title = arrival.getString("title", "");
        String subtitle = arrival.getString("subtitle", "");
        if (!title.isEmpty() || !subtitle.isEmpty()) {
            Text.title(player, title, subtitle, 5, 40, 10, ph("player", player.getName()));
        }

        for (String spec : arrival.getStringList("potion-effects")) {
            PotionEffect effect = parseEffect(spec);
            if (effect != null) player.addPotionEffect(effect);
        }
    }

    /** Parse a "TYPE:seconds:amplifier" spec (the last two parts are optional). */
    private PotionEffect parseEffect(String spec) {
        String[] parts = spec.split(":");
        // The first part is lowercased into the minecraft namespace, so "SPEED:10:1" gives speed
        // for 200 ticks at amplifier 1. Unknown types yield null and are skipped by the caller.
        PotionEffectType type;
        try {
            type = Registry.EFFECT.get(NamespacedKey.minecraft(parts[0].toLowerCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (type == null) return null;
        try {
            // The duration defaults to 5 seconds, which is 100 ticks. A non-numeric part drops the
            // whole effect.
            int seconds = parts.length > 1 ? Integer.parseInt(parts[1]) : 5;
            int amplifier = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            return new PotionEffect(type, seconds * 20, amplifier, true, false, true);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Join & respawn
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // This is only true on a player's very first join, which selects the newbie slot and the
        // first-join setting.
        boolean first = !player.hasPlayedBefore();
        boolean go = first ? config().getBoolean("teleport-on-first-join", true)
                           : config().getBoolean("teleport-on-join", false);
        if (!go) return;

        // The destination is resolved now, not when the delayed task runs.
        Location spawn = spawn(first ? NEWBIE : MAIN);
        if (spawn == null) return;

        // Teleport after the configured delay (at least one tick) rather than inside the join event.
        later(() -> {
            if (player.isOnline()) sendToSpawn(player, spawn, 0, first ? "first-join" : null);
        }, Math.max(1L, config().getLong("join-delay-ticks", 2L)));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        if (!config().getBoolean("respawn-at-spawn", true)) return;
        // Only deaths are redirected. Other respawn reasons keep their normal target.
        if (event.getRespawnReason() != PlayerRespawnEvent.RespawnReason.DEATH) return;

        // Players with a bed/respawn anchor keep it unless the config says to ignore it.
        boolean hasBed = event.isBedSpawn() || event.isAnchorSpawn();
        if (hasBed && !config().getBoolean("respawn-ignore-bed", false)) return;

        Location spawn = spawn(MAIN);
        if (spawn == null) return;
        // The event gets its own copy of the location.
        event.setRespawnLocation(spawn.clone());

        Player player = event.getPlayer();
        // Play the arrival flourish once they're actually in-world.
        later(() -> { if (player.isOnline()) arrivalEffects(player); }, 2L);
    }

    // ------------------------------------------------------------------
    // Void rescue
    // ------------------------------------------------------------------

    private boolean protectedWorld(World world) {
        return voidAllWorlds || voidWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Periodic scan: any non-spectator player below the configured void line in a
     * protected world, not in combat and not already being rescued, is sent to spawn.
     */
    private void checkVoid() {
        // The threshold is read once per scan. Only positions strictly below it trigger a rescue.
        int threshold = voidY;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getGameMode() == GameMode.SPECTATOR) continue;
            if (rescuing.contains(player.getUniqueId())) continue;
            // Players in combat are not rescued.
            if (inCombat(player)) continue;
            if (player.getLocation().getY() >= threshold) continue;
            if (!protectedWorld(player.getWorld())) continue;
            rescue(player);
        }
    }

    private void rescue(Player player) {
        Location spawn = spawn(MAIN);
        // With no spawn available the player is not marked, so the next scan tries again.
        if (spawn == null) return;
        // Marked before teleporting so later scans and void damage don't start a second rescue.
        // The mark is cleared in the callback whatever the outcome, so a failed teleport is
        // retried on the next scan.
        rescuing.add(player.getUniqueId());
        // Fall distance and velocity are zeroed before the teleport and fall distance again after
        // it, so the drop doesn't turn into fall damage on arrival.
        player.setFallDistance(0.0f);
        player.setVelocity(new Vector(0, 0, 0));
        plugin.teleports().teleport(player, spawn.clone(), 0, success -> {
            rescuing.remove(player.getUniqueId());
            if (success && player.isOnline()) {
                player.setFallDistance(0.0f);
                msg(player, "void-saved");
                sound(player, "void");
                arrivalEffects(player);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVoidDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.VOID) return;
        // Read from config at event time rather than cached, unlike the world list and y-level.
        if (!config().getBoolean("void.enabled", true)) return;
        if (!protectedWorld(player.getWorld())) return;
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        // Players in combat are not rescued and still take the void damage.
        if (inCombat(player)) return;
        // Void damage is cancelled for every eligible player. A rescue only starts if none is
        // already pending.
        event.setCancelled(true);
        if (!rescuing.contains(player.getUniqueId())) rescue(player);
    }

    /** Combat-tagged, combat blocking enabled, and no bypass permission. */
    private boolean inCombat(Player player) {
        // These settings come from the plugin's main config, not this module's section.
        return plugin.getConfig().getBoolean("teleport.block-in-combat", true)
                && plugin.combat().isTagged(player)
                && !player.hasPermission("core.teleport.bypass-combat");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the mark on quit keeps a rescue whose callback never completes from blocking
        // that player on their next session.
        rescuing.remove(event.getPlayer().getUniqueId());
    }

    // ------------------------------------------------------------------
    // Sounds
    // ------------------------------------------------------------------

    /** Play a sound defined under {@code sounds.<key>} in this module's config. */
    private void sound(Player player, String key) {
        ConfigurationSection section = config().getConfigurationSection("sounds." + key);
        // A sound key without a section under sounds plays nothing.
        if (section == null) return;
        Fx.sound(player, section.getString("sound"),
                (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0));
    }
}
