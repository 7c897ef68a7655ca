package com.norsaria.modules.npcs;

import com.norsaria.compat.Compat;
import com.norsaria.compat.MannequinBridge;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Owns Bukkit entities/holograms and their lifecycle + tick work (animation, look-close,
 * effects).
 *
 * <p>Every entity we create is PersistentDataContainer-tagged so leftovers that are no longer
 * tracked can be purged.
 */
final class NpcManager {

    private final NpcModule module;
    /**
     * Holds both the body UUID and the hologram UUID of every spawned NPC, each mapped to the same
     * Npc, so isTracked() covers holograms too.
     */
    private final Map<UUID, Npc> byEntity = new HashMap<>();
    /**
     * Server ticks elapsed, advanced by the tick interval on each call; animStep counts hologram
     * re-render steps.
     */
    private int tick;
    private int animStep;

    NpcManager(NpcModule module) {
        this.module = module;
    }

    private ConfigurationSection cfg(String path) {
        return module.config().getConfigurationSection(path);
    }

    // ---- Spawning -------------------------------------------------------------------------

    void spawnAll() {
        for (Npc npc : module.storage().all()) {
            spawn(npc);
        }
    }

    void despawnAll() {
        for (Npc npc : module.storage().all()) {
            despawn(npc);
        }
        byEntity.clear();
    }

    void spawn(Npc npc) {
        // Despawning first means a respawn never leaves a second body or hologram behind.
        despawn(npc);
        Location loc = npc.location();
        // Block to chunk coordinate by arithmetic shift, e.g. x = -17 gives chunk -2. Unloaded
        // chunks are skipped here and picked up later by heal().
        if (loc == null || !loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
            return;
        }
        World world = loc.getWorld();
        // Sent values start at the spawn rotation so look() only pushes a rotation once it moves
        // away from it.
        npc.yaw = npc.sentYaw = loc.getYaw();
        npc.pitch = npc.sentPitch = loc.getPitch();

        ConfigurationSection s = cfg("entity");
        npc.animTick = 0;
        npc.lastLift = 0;

        // Mannequins are the native player-shaped NPC body. Servers without them take the
        // legacy body + skin-head stand-in below.
        MannequinBridge mannequins = Compat.mannequins();
        if (npc.isPlayerBody() && mannequins != null) {
            String description = s.getString("description", "");
            npc.entity = mannequins.spawn(loc, m -> setup(m, npc, loc), npc.skin,
                    description == null || description.isEmpty() ? null : Text.parse(description),
                    npc.pose);
        } else {
            EntityType bodyType = npc.isPlayerBody() ? legacyBodyType() : npc.type;
            @SuppressWarnings("unchecked") // NPC body types are living entities
            Class<? extends LivingEntity> type = (Class<? extends LivingEntity>) bodyType.getEntityClass();
            // The consumer runs before the entity enters the world, so it is never seen untagged
            // or with AI on.
            npc.entity = world.spawn(loc, type, e -> {
                setup(e, npc, loc);
                if (e instanceof Creeper creeper) {
                    creeper.setExplosionRadius(0); // an NPC must never cost terrain
                }
                if (npc.isPlayerBody()) {
                    dressStandIn(e, npc);
                }
            });
        }
        // Tracked from here on, so purge() no longer treats this body as a leftover.
        byEntity.put(npc.entity.getUniqueId(), npc);
        spawnHologram(npc, loc);
    }

    /** Shared spawn configuration for every body type — AI off, passive, tagged, equipped. */
    private void setup(LivingEntity e, Npc npc, Location loc) {
        // Not saved with its chunk: on unload the body vanishes and heal() respawns it once the
        // chunk is loaded again.
        e.setPersistent(false);
        tag(e, npc.id);
        e.setInvulnerable(true);
        e.setGravity(false);
        e.setCollidable(false);
        e.setSilent(true);
        e.setAI(false);
        e.setRemoveWhenFarAway(false);
        e.setCanPickupItems(false);
        e.setCustomNameVisible(false);
        if (e.getEquipment() != null) {
            // Each item is cloned so the entity never holds the same stack object as the stored
            // equipment.
            npc.equipment.forEach((slot, item) -> e.getEquipment().setItem(slot, item.clone()));
        }
        setScale(e, npc.scale);
        e.setRotation(loc.getYaw(), loc.getPitch());
    }

    /** Scale via the attribute API — ignored when the attribute is absent. */
    private static void setScale(LivingEntity entity, double scale) {
        AttributeInstance attribute = Compat.attribute(entity, Compat.SCALE);
        if (attribute != null) {
            attribute.setBaseValue(scale);
        }
    }

    private EntityType legacyBodyType() {
        EntityType type = NpcStorage.entityType(module.config().getString("legacy-body.type", "ARMOR_STAND"));
        return type != null ? type : EntityType.ARMOR_STAND;
    }

    /**
     * {@code type: player} without mannequins is rendered as the configured legacy body
     * (an armour stand by default) wearing a player head. In online or BungeeCord mode a
     * head without textures gets its profile looked up and is re-applied once it arrives.
     */
    private void dressStandIn(LivingEntity body, Npc npc) {
        ConfigurationSection s = cfg("legacy-body");
        if (body instanceof ArmorStand stand) {
            // Without a legacy-body section the stand gets arms and no base plate.
            stand.setArms(s == null || s.getBoolean("arms", true));
            stand.setBasePlate(s != null && s.getBoolean("base-plate", false));
            // Locks every slot so players cannot take or swap the stand's gear.
            stand.setDisabledSlots(org.bukkit.inventory.EquipmentSlot.values());
        }
        boolean skinHead = s == null || s.getBoolean("skin-head", true);
        EntityEquipment equipment = body.getEquipment();
        // An explicit HEAD item in the NPC's equipment takes precedence over the skin head.
        if (!skinHead || equipment == null || npc.equipment.containsKey(EquipmentSlot.HEAD)) {
            return;
        }
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (!npc.skin.isEmpty()) {
            head = ItemBuilder.of(head).head(npc.skin).build();
        }
        equipment.setHelmet(head);

        // Profile lookups only run in online or BungeeCord mode.
        boolean lookups = Bukkit.getOnlineMode() || Bukkit.spigot().getConfig().getBoolean("settings.bungeecord");
        if (lookups && head.getItemMeta() instanceof SkullMeta skull && skull.getPlayerProfile() != null
                && !skull.getPlayerProfile().hasTextures() && skull.getPlayerProfile().getName() != null) {
            // Captured now so a respawn during the lookup can be detected: the new body has a
            // different UUID.
            UUID bodyId = body.getUniqueId();
            skull.getPlayerProfile().update().thenAccept(profile ->
                    Bukkit.getScheduler().runTask(module.plugin(), () -> {
                        if (!module.isEnabled() || npc.entity == null
                                || !npc.entity.getUniqueId().equals(bodyId)) {
                            return; // despawned while the lookup was in flight
                        }
                        ItemStack textured = new ItemStack(Material.PLAYER_HEAD);
                        textured.editMeta(SkullMeta.class, meta -> meta.setPlayerProfile(profile));
                        if (npc.entity.getEquipment() != null) {
                            npc.entity.getEquipment().setHelmet(textured);
                        }
                    }));
        }
    }

    private static boolean isMannequin(Npc npc) {
        MannequinBridge mannequins = Compat.mannequins();
        return mannequins != null && npc.entity != null && mannequins.isMannequin(npc.entity);
    }

    private void spawnHologram(Npc npc, Location loc) {
        if (npc.lines.isEmpty()) {
            return;
        }
        ConfigurationSection s = cfg("hologram");
        boolean mannequin = isMannequin(npc);
        // Only holograms using {phase} are re-rendered each animation step in tick().
        npc.animated = npc.lines.stream().anyMatch(line -> line.contains("{phase}"));

        double height;
        if (mannequin) {
            // Configured height above the feet, lower when the pose brings the body down.
            height = s.getDouble("height", 2.1);
            if (npc.pose == Pose.SNEAKING) {
                height -= 0.3;
            }
            if (npc.pose == Pose.SLEEPING || npc.pose == Pose.SWIMMING) {
                height -= 1.3;
            }
            height *= npc.scale;
        } else {
            // Non-mannequin bodies use their own hitbox height plus a fixed gap.
            height = npc.entity.getHeight() + s.getDouble("mob-offset", 0.35);
        }

        Location at = loc.clone().add(0, height, 0);
        at.setYaw(0);
        at.setPitch(0);
        // Rotation-free base that animate() offsets by the current lift.
        npc.hologramBase = at.clone();

        // Clamped to a valid channel, e.g. 300 becomes 255 and -5 becomes 0.
        int alpha = Math.max(0, Math.min(255, s.getInt("background-alpha", 0)));
        float scale = (float) s.getDouble("scale", 1.0);
        npc.hologram = at.getWorld().spawn(at, TextDisplay.class, d -> {
            d.setPersistent(false);
            tag(d, npc.id);
            d.text(hologramText(npc));
            d.setBillboard(Display.Billboard.CENTER);
            d.setAlignment(TextDisplay.TextAlignment.CENTER);
            d.setBackgroundColor(Color.fromARGB(alpha, 0, 0, 0));
            d.setShadowed(s.getBoolean("shadow", true));
            d.setSeeThrough(s.getBoolean("see-through", false));
            d.setViewRange((float) s.getDouble("view-range", 0.5));
            d.setTransformation(new Transformation(new Vector3f(), new Quaternionf(),
                    new Vector3f(scale, scale, scale), new Quaternionf()));
            if (npc.hologramHidden) {
                d.setVisibleByDefault(false); // hidden from everyone by default
            }
        });
        // Keyed to the same Npc so purge() spares it, while byEntity(Entity) still filters it out.
        byEntity.put(npc.hologram.getUniqueId(), npc);
    }

    void despawn(Npc npc) {
        if (npc.entity != null) {
            byEntity.remove(npc.entity.getUniqueId());
            npc.entity.remove();
            npc.entity = null;
        }
        if (npc.hologram != null) {
            byEntity.remove(npc.hologram.getUniqueId());
            npc.hologram.remove();
            npc.hologram = null;
        }
    }

    /** Re-renders an NPC's floating text. */
    void refreshHologram(Npc npc) {
        if (npc.hologram != null) {
            byEntity.remove(npc.hologram.getUniqueId());
            npc.hologram.remove();
        }
        npc.hologram = null;
        Location loc = npc.location();
        // With no body spawned, the hologram is created by the next spawn() instead.
        if (loc != null && npc.isSpawned()) {
            spawnHologram(npc, loc);
        }
    }

    /** Switches an existing text display's default visibility without a respawn. */
    void setHologramHidden(Npc npc, boolean hidden) {
        npc.hologramHidden = hidden;
        // Entities already alive need the explicit switch; new ones read the flag at spawn.
        if (npc.hologram != null && npc.hologram.isValid()) {
            npc.hologram.setVisibleByDefault(!hidden);
        }
    }

    private Component hologramText(Npc npc) {
        // Locale.US keeps a dot as the decimal separator, e.g. "-0.50", whatever the server
        // locale.
        String phase = String.format(Locale.US, "%.2f", phase());
        List<Component> lines = new ArrayList<>();
        for (String line : npc.lines) {
            lines.add(Text.parse(line.replace("{phase}", phase).replace("{id}", npc.id)));
        }
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    /** Sawtooth wave in {@code [-1, 1)} over {@code animation-steps} re-renders. */
    private double phase() {
        // At least 2 steps. Example: 40 steps and animStep 50 give 10 / 40 * 2 - 1 = -0.5.
        int steps = Math.max(2, module.config().getInt("hologram.animation-steps", 40));
        return (double) (animStep % steps) / steps * 2.0 - 1.0;
    }

    private void tag(Entity entity, String id) {
        entity.getPersistentDataContainer().set(module.entityTag(), PersistentDataType.STRING, id);
    }

    boolean isTagged(Entity entity) {
        return entity.getPersistentDataContainer().has(module.entityTag(), PersistentDataType.STRING);
    }

    boolean isTracked(Entity entity) {
        return byEntity.containsKey(entity.getUniqueId());
    }

    /** The live NPC whose body is this entity, or {@code null}. */
    Npc byEntity(Entity entity) {
        Npc npc = byEntity.get(entity.getUniqueId());
        // Hologram UUIDs also map to an Npc, so the extra check returns null for them.
        return npc != null && npc.entity != null && npc.entity.getUniqueId().equals(entity.getUniqueId())
                ? npc : null;
    }

    // ---- Crash safety ---------------------------------------------------------------------

    /** Removes every tagged entity we are not tracking — leftovers from an unclean shutdown. */
    void purge() {
        for (org.bukkit.World world : Bukkit.getWorlds()) {
            // Only these two classes are scanned, matching the two kinds of entity this module
            // tags.
            for (Entity entity : world.getEntitiesByClasses(LivingEntity.class, TextDisplay.class)) {
                if (isTagged(entity) && !isTracked(entity)) {
                    entity.remove();
                }
            }
        }
    }

    // ---- Chunk healing ----------------------------------------------------------------------

    /** Re-spawns NPCs whose chunk is loaded but entity is gone. */
    void heal() {
        for (Npc npc : module.storage().all()) {
            if (npc.isSpawned()) {
                continue;
            }
            Location loc = npc.location();
            if (loc != null && loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                spawn(npc);
            }
        }
    }

    // ---- Tick work ----------------------------------------------------------------------------

    /** Runs animation, look-close and effects for NPCs with a player in effect range. */
    void tick(int interval) {
        tick += interval;
        double lookRange = module.config().getDouble("look-close.range", 8);
        double effectRange = module.config().getDouble("effects.range", 24);
        double smooth = Math.max(0.05, Math.min(1.0, module.config().getDouble("look-close.smoothing", 0.35)));
        int animEvery = Math.max(1, module.config().getInt("hologram.animation-interval", 2));
        // True when the last interval crossed a multiple of animEvery. Example: interval 2,
        // animEvery 5 fires at ticks 6, 10 and 16.
        boolean animate = (tick % animEvery) < interval;
        if (animate) {
            animStep++;
        }

        for (Npc npc : module.storage().all()) {
            if (!npc.isSpawned()) {
                continue;
            }
            Location loc = npc.entity.getLocation();
            Player nearest = null;
            // Squared distances avoid a square root; range 8 compares against 64.
            double nearestSq = lookRange * lookRange;
            boolean viewer = false;
            double effectSq = effectRange * effectRange;
            for (Player player : loc.getWorld().getPlayers()) { // only this NPC's world
                double d = player.getLocation().distanceSquared(loc);
                if (d <= effectSq) {
                    viewer = true;
                }
                // Invisible players and spectators still count as viewers but are never looked at.
                if (d <= nearestSq && !player.isInvisible() && player.getGameMode() != GameMode.SPECTATOR) {
                    nearestSq = d;
                    nearest = player;
                }
            }
            if (!viewer) {
                continue; // nobody nearby: no work
            }
            animate(npc, interval);
            if (npc.animation != Npc.Animation.SPIN) {
                // Spin owns the body yaw; fighting it with look-close would snap the NPC around.
                look(npc, loc, npc.lookClose ? nearest : null, smooth, interval);
            }
            effect(npc, loc);
            if (animate && npc.animated && npc.hologram != null && npc.hologram.isValid()) {
                npc.hologram.text(hologramText(npc));
            }
        }
    }

    /**
     * Eases the entity toward looking at {@code target} (or back toward its home rotation) and
     * advances the "nod" gesture, then applies the rotation only when it changed by more than
     * 0.3 degrees.
     */
    private void look(Npc npc, Location loc, Player target, double smooth, int interval) {
        Location home = npc.location();
        if (home == null) {
            return;
        }
        float targetYaw = home.getYaw();
        float targetPitch = home.getPitch();
        if (target != null) {
            double dx = target.getX() - loc.getX();
            // Aims at the target's eyes from an assumed standing eye height of 1.62 above the
            // NPC's feet.
            double dy = target.getEyeLocation().getY() - (loc.getY() + 1.62); // aim for the eyes
            double dz = target.getZ() - loc.getZ();
            // Minecraft yaw: 0 faces +Z. A target straight along +X gives atan2(-1, 0) = -90.
            targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Negative pitch looks up, so a target above (dy > 0) yields a negative pitch.
            targetPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        }

        // Easing on the wrapped difference takes the short way. From 170 toward -170 the gap is
        // 20, not -340; smoothing 0.35 turns 7 degrees.
        npc.yaw = wrap(npc.yaw + (float) (wrap(targetYaw - npc.yaw) * smooth));
        npc.pitch += (targetPitch - npc.pitch) * smooth;

        float nod = 0;
        if (npc.nodTicks > 0) {
            int total = 10;
            npc.nodTicks = Math.max(0, npc.nodTicks - interval);
            // Half a sine over 10 ticks: 0 at the start, a 28 degree peak at nodTicks 5, and back
            // to 0 at the end.
            nod = (float) Math.sin((double) (total - npc.nodTicks) / total * Math.PI) * 28.0F;
        }
        // Kept within the valid pitch range of -90 to 90.
        float outPitch = Math.max(-90, Math.min(90, npc.pitch + nod));

        // The 0.3 degree dead band avoids resending rotations for imperceptible changes.
        if (Math.abs(wrap(npc.yaw - npc.sentYaw)) > 0.3F || Math.abs(outPitch - npc.sentPitch) > 0.3F) {
            npc.entity.setRotation(npc.yaw, outPitch);
            npc.sentYaw = npc.yaw;
            npc.sentPitch = outPitch;
        }
    }

    /**
     * Drives the {@link Npc.Animation cycle animations}. Every effect is computed from the
     * animation clock; vertical movement is done by teleporting relative to the home location.
     */
    private void animate(Npc npc, int interval) {
        // A nonzero lastLift, either left over or the -1 sentinel from resetAnimation, forces one
        // more pass so the body settles at home.
        if (npc.animation == Npc.Animation.NONE && npc.lastLift == 0) {
            return;
        }
        npc.animTick += interval;
        int t = npc.animTick;
        double lift = 0;

        switch (npc.animation) {
            case SPIN -> {
                // At interval 2 that is 14 degrees per call, about 51 ticks per full turn.
                npc.yaw = wrap(npc.yaw + 7.0F * interval); // 7 degrees per tick
                npc.entity.setRotation(npc.yaw, 0);
                npc.sentYaw = npc.yaw;
            }
            case FLOAT -> // hovering: drifts up and down, always mid-air
                lift = 0.18 + Math.sin(t * 0.08) * 0.18;
            case JUMP -> { // a hop every 2.5s
                // 50 ticks is 2.5 s at 20 TPS. The hop occupies the first 14 ticks and peaks at
                // 0.7 at cycle 7.
                int cycle = t % 50;
                if (cycle < 14) {
                    double p = cycle / 14.0;
                    lift = Math.sin(p * Math.PI) * 0.7; // sin shape = up and back down
                }
                // t advances by interval, so exactly one step per cycle lands in [0, interval):
                // one sound per hop.
                if (cycle < interval) {
                    Sfx.of(module.config(), "sounds.jump").play(npc.entity.getLocation());
                }
            }
            case PULSE -> // smooth breathing between 88% and 112% of the set scale
                setScale(npc.entity, npc.scale * (1.0 + Math.sin(t * 0.12) * 0.12));
            case SHRINK -> { // every 5s: shrink → pause small → grow back → pause full size
                // 100 ticks split into four 20-tick phases.
                int cycle = t % 100;
                double f;
                if (cycle < 20) {
                    f = 1.0 - (cycle / 20.0) * 0.6;       // down to 40%
                } else if (cycle < 40) {
                    f = 0.4;                               // pause small
                } else if (cycle < 60) {
                    f = 0.4 + ((cycle - 40) / 20.0) * 0.6; // all the way back up
                } else {
                    f = 1.0;                               // pause full size
                }
                setScale(npc.entity, npc.scale * f);
            }
            case WAVE -> { // swing the main arm on a slow loop
                if (t % 24 < interval) {
                    npc.entity.swingMainHand();
                }
            }
            case DANCE -> { // dance: crouch bob + turn side to side + arm swings
                int beat = t % 20;
                if (isMannequin(npc)) { // real body cycles: crouch down, stand back up, in time
                    if (beat < interval) {
                        Compat.mannequins().pose(npc.entity, Pose.SNEAKING);
                    } else if (beat >= 10 && beat < 10 + interval) {
                        Compat.mannequins().pose(npc.entity, npc.pose);
                    }
                } else {
                    // Period of 10 ticks, so two bobs per 20-tick beat, each up to 0.25.
                    lift = Math.abs(Math.sin(t * Math.PI / 10)) * 0.25; // jump bob for mob bodies
                }
                // The two half-beats turn opposite ways, swinging the heading back and forth.
                npc.yaw = wrap(npc.yaw + (beat < 10 ? 4.0F : -4.0F) * interval); // turn side to side
                npc.entity.setRotation(npc.yaw, 0);
                npc.sentYaw = npc.yaw;
                if (beat < interval) {
                    npc.entity.swingMainHand();
                }
            }
            case SWELL -> { // swell-and-pop: balloons up and back, then rests
                int cycle = t % 60;
                // Peaks at cycle 15 with 135%.
                double f = cycle < 30
                        ? 1.0 + Math.sin(cycle / 30.0 * Math.PI) * 0.35 // up to 135% and back
                        : 1.0;                                          // resting size for 1.5s
                setScale(npc.entity, npc.scale * f);
                if (npc.entity instanceof Creeper creeper) {
                    creeper.setPowered(cycle < 30); // charged during the inflation
                }
                if (cycle < interval) {
                    Sfx.of(module.config(), "sounds.swell").play(npc.entity.getLocation());
                }
            }
            default -> {
                // No movement; a leftover lift settles back to zero below.
            }
        }

        // Teleports only when the lift changed, so an idle FLOAT/JUMP frame costs nothing.
        if (lift != npc.lastLift) {
            npc.lastLift = lift;
            Location home = npc.location();
            if (home != null) {
                home.add(0, lift, 0);
                home.setYaw(npc.yaw);
                // Uses the last sent pitch so the teleport does not undo look-close.
                home.setPitch(npc.sentPitch); // stay in step with the look loop
                npc.entity.teleport(home);
            }
            if (npc.hologram != null && npc.hologram.isValid() && npc.hologramBase != null) {
                // The hologram rides the same lift, relative to its own base.
                npc.hologram.teleport(npc.hologramBase.clone().add(0, lift, 0));
            }
        }
    }

    /** Returns an NPC to its configured size and pose. */
    void resetAnimation(Npc npc) {
        if (!npc.isSpawned()) {
            return;
        }
        setScale(npc.entity, npc.scale);
        if (npc.entity instanceof Creeper creeper) {
            creeper.setPowered(false); // clear any swell charge it was still holding
        }
        if (isMannequin(npc)) {
            Compat.mannequins().pose(npc.entity, npc.pose); // stand the dancer back up
        }
        // A lastLift mismatch makes the next animate step move the body back to its home.
        npc.lastLift = -1;
        npc.animTick = 0;
    }

    /** Spawns the effect particles around the NPC; the clock keeps the pattern moving. */
    private void effect(Npc npc, Location loc) {
        if (npc.effect == Npc.Effect.NONE) {
            return;
        }
        org.bukkit.World world = loc.getWorld();
        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();
        double t = tick * 0.2;
        switch (npc.effect) {
            case HELIX -> {
                for (int arm = 0; arm < 2; arm++) {
                    double angle = t * 2 + arm * Math.PI;
                    // Rises from 0 to 2.1 over 25 ticks (0.04 × 25 = 1), then restarts at the
                    // feet.
                    double h = ((tick * 0.04) % 1.0) * 2.1;
                    world.spawnParticle(npc.particle, x + Math.cos(angle) * 0.6, y + h, z + Math.sin(angle) * 0.6,
                            1, 0, 0, 0, 0);
                }
            }
            case RING -> {
                for (int i = 0; i < 4; i++) {
                    double angle = t + i * Math.PI / 2;
                    world.spawnParticle(npc.particle, x + Math.cos(angle) * 0.8, y + 0.1, z + Math.sin(angle) * 0.8,
                            1, 0, 0, 0, 0);
                }
            }
            case AURA -> {
                ThreadLocalRandom rng = ThreadLocalRandom.current();
                for (int i = 0; i < 2; i++) {
                    world.spawnParticle(npc.particle, x + rng.nextDouble(-0.5, 0.5), y + rng.nextDouble(0.1, 2.0),
                            z + rng.nextDouble(-0.5, 0.5), 1, 0, 0, 0, 0);
                }
            }
            case HALO -> {
                for (int i = 0; i < 3; i++) { // a ring above the head
                    // Three points 120 degrees apart, radius 0.35.
                    double angle = t * 1.5 + i * Math.PI * 2 / 3;
                    world.spawnParticle(npc.particle, x + Math.cos(angle) * 0.35, y + 2.2, z + Math.sin(angle) * 0.35,
                            1, 0, 0, 0, 0);
                }
            }
            default -> {
            }
        }
    }

    /** Wraps an angle into {@code [-180, 180)}. */
    private static float wrap(float degrees) {
        // Java's % keeps the sign of the dividend: -190 gives -190, which becomes 170; 540 gives
        // 180, which becomes -180.
        float d = degrees % 360.0F;
        if (d >= 180.0F) {
            d -= 360.0F;
        }
        if (d < -180.0F) {
            d += 360.0F;
        }
        return d;
    }
}
