package com.norsaria.modules.crates;

import com.norsaria.text.Text;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Manages the floating text + item display ({@link org.bukkit.entity.TextDisplay} hologram and {@link org.bukkit.entity.ItemDisplay} icon) above
 * each placed crate. We spawn them, spin the item via transformation
 * updates, and despawn them when the module stops.
 *
 * <p>Every display we create is tagged in its PersistentDataContainer and
 * marked non-persistent, so {@link #purge()} can remove any leftovers on
 * start.
 */
final class CrateDisplays implements Listener {

    /** Blocks between stacked lines in the hologram. */
    private static final double LINE_HEIGHT = 0.27;

    private final CratesModule module;
    /** blockKey -> hologram text display */
    private final Map<BlockKey, TextDisplay> holograms = new HashMap<>();
    /** blockKey -> spinning item display */
    private final Map<BlockKey, ItemDisplay> icons = new HashMap<>();
    /** Crates whose displays are currently hidden. */
    private final Set<BlockKey> hidden = new HashSet<>();

    private int particleTick;
    private int spinStep;

    CrateDisplays(CratesModule module) {
        this.module = module;
    }

    void start() {
        // Tagged leftovers from an earlier run are removed before respawning, so a crate never
        // ends up with two displays.
        purge();
        refreshAll();
    }

    void stop() {
        // Keys are copied first because remove(key) mutates the map being iterated.
        for (BlockKey key : List.copyOf(holograms.keySet())) remove(key);
        for (BlockKey key : List.copyOf(icons.keySet())) remove(key);
        // Clearing hidden here means refreshAll() also brings back crates hidden with hide().
        hidden.clear();
    }

    /** Despawn and respawn every display. */
    void refreshAll() {
        stop();
        // Crates in unloaded chunks are skipped by spawn() and picked up by onChunkLoad.
        for (BlockKey key : module.blocks().all().keySet()) spawn(key);
    }

    /** Respawn the display for a single crate block. */
    void refresh(BlockKey key) {
        remove(key);
        // A hidden crate stays despawned; show() removes it from the set before refreshing.
        if (!hidden.contains(key)) spawn(key);
    }

    /** Hide a crate's display until {@link #show(BlockKey)} is called. */
    void hide(BlockKey key) {
        hidden.add(key);
        remove(key);
    }

    /** Show a crate's display again. */
    void show(BlockKey key) {
        hidden.remove(key);
        refresh(key);
    }

    void remove(BlockKey key) {
        // Either entry may be missing, for example a crate with no hologram lines or with the icon
        // disabled.
        TextDisplay hologram = holograms.remove(key);
        if (hologram != null) hologram.remove();
        Entity icon = icons.remove(key);
        if (icon != null) icon.remove();
    }

    private void spawn(BlockKey key) {
        Crate crate = module.registry().get(module.blocks().crateAt(key));
        // Unknown crate ids and unloaded chunks spawn nothing.
        if (crate == null || !key.isLoaded()) return;
        World world = key.bukkitWorld();
        Location base = key.center();

        if (!crate.hologram().isEmpty()) {
            Location at = base.clone().add(0, crate.hologramHeight(), 0);
            List<Component> lines = crate.hologram().stream().map(Text::parse).toList();
            // Clamped to 0..255, so a configured 300 becomes 255 and -5 becomes 0.
            int alpha = Math.max(0, Math.min(255, module.config().getInt("holograms.background-alpha", 0)));
            holograms.put(key, world.spawn(at, TextDisplay.class, d -> {
                d.text(Component.join(JoinConfiguration.newlines(), lines));
                d.setBillboard(Display.Billboard.CENTER);
                d.setAlignment(TextDisplay.TextAlignment.CENTER);
                d.setBackgroundColor(Color.fromARGB(alpha, 0, 0, 0));
                d.setShadowed(module.config().getBoolean("holograms.shadow", true));
                d.setViewRange((float) module.config().getDouble("holograms.view-range", 0.5));
                tag(d);
            }));
        }

        if (crate.showIcon()) {
            // The icon sits above the last hologram line; 1.0 height, 3 lines and a 0.35 offset
            // give 1.0 + 0.81 + 0.35 = 2.16 above the block centre.
            double height = crate.hologramHeight()
                    + crate.hologram().size() * LINE_HEIGHT
                    + module.config().getDouble("holograms.icon-offset", 0.35);
            float scale = (float) module.config().getDouble("holograms.icon-scale", 0.55);
            icons.put(key, world.spawn(base.clone().add(0, height, 0), ItemDisplay.class, d -> {
                d.setItemStack(crate.icon());
                d.setBillboard(Display.Billboard.FIXED);
                // Maximum block and sky light, so the icon looks the same in dark spots.
                d.setBrightness(new Display.Brightness(15, 15));
                d.setViewRange((float) module.config().getDouble("holograms.view-range", 0.5));
                d.setTransformation(new Transformation(
                        new Vector3f(), new Quaternionf(),
                        new Vector3f(scale, scale, scale), new Quaternionf()));
                tag(d);
            }));
        }
    }

    private void tag(Display display) {
        // Not saved with the chunk, and the tag lets purge() and onEntitiesLoad recognise our
        // entities.
        display.setPersistent(false);
        display.getPersistentDataContainer().set(module.entityTag(), PersistentDataType.BYTE, (byte) 1);
    }

    /** Remove every crate display / effect we previously spawned. */
    void purge() {
        for (World world : Bukkit.getWorlds()) {
            // Fireworks are scanned too, but only tagged entities are removed.
            for (Entity entity : world.getEntitiesByClasses(Display.class, Firework.class)) {
                if (isTagged(entity)) entity.remove();
            }
        }
    }

    /** True if an entity carries our crate tag. */
    boolean isTagged(Entity entity) {
        return entity.getPersistentDataContainer().has(module.entityTag(), PersistentDataType.BYTE);
    }

    /** Turn and bob the item displays in quarter-turn steps with interpolation. */
    void spin() {
        spinStep++;
        // One quarter turn per call. The modulo wraps at 8 steps (4π, a whole number of turns), so
        // the angle stays small without a visible jump.
        float angle = (float) (spinStep % 8 * Math.PI / 2.0);
        // Bob repeats every 8 steps within ±0.08 blocks; step 2 gives sin(π/2) × 0.08 = 0.08.
        float bob = (float) Math.sin(spinStep * (Math.PI / 4.0)) * 0.08f;
        for (ItemDisplay icon : icons.values()) {
            // Unloaded or removed entities stay in the map; they are skipped, not updated.
            if (!icon.isValid()) continue;
            Transformation t = icon.getTransformation();
            icon.setInterpolationDelay(0);
            // The client eases from the old transformation to the new one over 10 ticks, starting
            // immediately.
            icon.setInterpolationDuration(10);
            icon.setTransformation(new Transformation(
                    new Vector3f(0, bob, 0),
                    new Quaternionf().rotateY(angle),
                    t.getScale(),
                    t.getRightRotation()));
        }
    }

    /**
     * Ambient particles: two particles orbit each crate while rising.
     * Only spawned when a player is near, and only while loaded.
     */
    void particles() {
        if (!module.config().getBoolean("settings.particles", true)) return;
        particleTick++;
        double radius = module.config().getDouble("settings.particle-range", 24.0);
        // Squared distances avoid a square root per player.
        double radiusSq = radius * radius;

        for (Map.Entry<BlockKey, String> entry : module.blocks().all().entrySet()) {
            Crate crate = module.registry().get(entry.getValue());
            BlockKey key = entry.getKey();
            if (crate == null || crate.particle() == null || !key.isLoaded()) continue;

            Location center = key.center();
            World world = center.getWorld();
            if (!hasViewer(world, center, radiusSq)) continue;

            // Height climbs over 30 ticks and restarts; two orbiters on opposite sides.
            double phase = (particleTick % 30) / 30.0;
            // Relative height runs from -0.5 up to about 0.76 (29/30 × 1.3 - 0.5), then restarts.
            double y = -0.5 + phase * 1.3;
            for (int i = 0; i < 2; i++) {
                // 0.35 rad per tick; adding π puts the second particle opposite the first.
                double angle = particleTick * 0.35 + i * Math.PI;
                double x = center.getX() + Math.cos(angle) * 0.75;
                double z = center.getZ() + Math.sin(angle) * 0.75;
                world.spawnParticle(crate.particle(), x, center.getY() + y, z,
                        1, 0, 0, 0, 0);
            }
        }
    }

    private static boolean hasViewer(World world, Location center, double radiusSq) {
        // Only players from the same world are checked, which keeps distanceSquared within one
        // world.
        for (Player p : world.getPlayers()) {
            if (p.getLocation().distanceSquared(center) <= radiusSq) return true;
        }
        return false;
    }

    // ---- chunk load: respawn displays in newly loaded chunks -------------

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        List<BlockKey> inChunk = module.blocks().all().keySet().stream()
                .filter(key -> key.inChunk(chunk)).toList();
        if (inChunk.isEmpty()) return;
        // Refresh on the next tick.
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            // The module may have stopped before the task runs.
            if (!module.isEnabled()) return;
            inChunk.forEach(this::refresh);
        });
    }

    // ---- entity load: catch orphaned displays as they load ---------------

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Tagged entities that these maps do not track are orphans and are removed as they
            // load.
            if (isTagged(entity) && !holograms.containsValue(entity) && !icons.containsValue(entity)) {
                entity.remove();
            }
        }
    }
}
