/*
 * Closes spawn cages for both sides of a match and later opens them layer by layer on a repeating
 * scheduler task. captureGates snapshots the non-air blocks of each arena gate region into
 * match.gateTemplates, and build then either re-closes that template or places a configurable 3x3
 * cage around the spawn. Each block it changes is first recorded in match.rollback. A Gate holds
 * its blocks grouped into layers ordered by height, plus the state each block takes when opened.
 * open walks those layers across all gates in step, and removeNow applies the open states at once
 * to any gates still held in match.gates.
 */
package com.norsaria.modules.duels;

import com.norsaria.gui.ItemBuilder;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitTask;

/** Spawn cages: closed around each spawn, then opened layer by layer. */
final class Cages {

    /** {@code open} maps each cage block -> the state it gets when the cage opens ({@code AIR} for template gates). */
    static final class Gate {
        /**
         * Layers are ordered bottom to top because both builders fill them from a TreeMap keyed by
         * height.
         */
        final List<List<Block>> layers = new ArrayList<>();
        /**
         * Insertion order is kept, so removeNow restores blocks in the order they were closed.
         */
        final Map<Block, BlockData> open = new LinkedHashMap<>();
    }

    private Cages() {
    }

    private static ConfigurationSection cfg(DuelsModule module) {
        ConfigurationSection s = module.config().getConfigurationSection("cage");
        // A missing "cage" section is created empty in the in-memory config, so every later read
        // falls back to its inline default.
        return s != null ? s : module.config().createSection("cage");
    }

    /**
     * Snapshot the non-air blocks of each configured gate region so the gate can be closed again later.
     * Oversized regions are ignored.
     */
    static void captureGates(Match match) {
        for (int side = 1; side <= 2; side++) {
            Cuboid region = match.arena.gate(side);
            // The volume cap bounds the triple loop below: a 20x20x20 region (8000 blocks) is
            // captured, while a 21x21x21 region (9261) is skipped.
            if (region == null || region.volume() > 8192) {
                continue;
            }
            World world = region.bukkitWorld();
            if (world == null) {
                continue;
            }
            Map<Block, BlockData> template = new LinkedHashMap<>();
            // Height is the outer loop, so the template's iteration order runs from the bottom
            // layer upward.
            for (int y = region.minY(); y <= region.maxY(); y++) {
                for (int x = region.minX(); x <= region.maxX(); x++) {
                    for (int z = region.minZ(); z <= region.maxZ(); z++) {
                        Block block = world.getBlockAt(x, y, z);
                        if (!block.getType().isAir()) {
                            template.put(block, block.getBlockData());
                        }
                    }
                }
            }
            // An all-air region leaves the side's slot unchanged instead of storing an empty
            // template.
            if (!template.isEmpty()) {
                match.gateTemplates[side - 1] = template;
            }
        }
    }

    /**
     * Close the cage for a side. Prefer a captured gate template; otherwise build a small cage around the spawn.
     * Returns {@code null} if cages are disabled, the spawn is unusable, or no block could be placed.
     */
    static Gate build(DuelsModule module, Match match, int side, Location spawn) {
        // A captured template wins even when cages are disabled, because the enabled check only
        // comes after it.
        Map<Block, BlockData> template = match.gateTemplates[side - 1];
        if (template != null) {
            return closeGate(match, template);
        }
        ConfigurationSection c = cfg(module);
        if (!c.getBoolean("enabled", true) || spawn == null || spawn.getWorld() == null) {
            return null;
        }
        // The material is read per side, as "material.1" or "material.2".
        Material material = ItemBuilder.material(c.getString("material." + side, "GLASS"), Material.GLASS);
        // Non-block materials such as items cannot be placed, so they fall back to glass.
        if (!material.isBlock()) {
            material = Material.GLASS;
        }
        BlockData data = material.createBlockData();
        // Height is clamped to 2..5, so a configured 8 becomes 5 and a 1 becomes 2.
        int height = Math.max(2, Math.min(5, c.getInt("height", 3)));
        boolean floor = c.getBoolean("floor", true);
        boolean roof = c.getBoolean("roof", true);
        boolean corners = c.getBoolean("corners", true);

        Block feet = spawn.getBlock();
        Gate gate = new Gate();
        TreeMap<Integer, List<Block>> layers = new TreeMap<>();
        // With floor, roof and height 3, dy runs from -1 to 3: the floor at -1, walls at 0 to 2,
        // and the roof at 3. Without a roof the loop stops at height - 1.
        for (int dy = floor ? -1 : 0; dy <= (roof ? height : height - 1); dy++) {
            // Floor and roof rows fill all nine cells, including the centre.
            boolean cap = dy == -1 || dy == height;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean center = dx == 0 && dz == 0;
                    boolean corner = dx != 0 && dz != 0;
                    // Leave the player's own column free except in floor and roof; corners are optional.
                    if (!cap && center) {
                        continue;
                    }
                    if (!cap && corner && !corners) {
                        continue;
                    }
                    Block block = feet.getRelative(dx, dy, dz);
                    // Only air or replaceable blocks are taken, so solid terrain stays put and
                    // never enters the open map. The prior state (for example tall grass) is kept
                    // so opening restores it.
                    if (block.getType().isAir() || block.isReplaceable()) {
                        match.rollback.record(block);
                        gate.open.put(block, block.getBlockData());
                        // Passing false applies the state without a physics update.
                        block.setBlockData(data, false);
                        layers.computeIfAbsent(dy, k -> new ArrayList<>()).add(block);
                    }
                }
            }
        }
        gate.layers.addAll(layers.values());
        // The result is null when nothing was placed, for example when the spawn is fully
        // surrounded by solid blocks.
        return gate.layers.isEmpty() ? null : gate;
    }

    private static Gate closeGate(Match match, Map<Block, BlockData> template) {
        Gate gate = new Gate();
        TreeMap<Integer, List<Block>> layers = new TreeMap<>();
        BlockData air = Material.AIR.createBlockData();
        for (Map.Entry<Block, BlockData> entry : template.entrySet()) {
            Block block = entry.getKey();
            // Only blocks whose current state differs from the snapshot are re-placed and recorded
            // for rollback, such as blocks broken in an earlier match.
            if (!block.getBlockData().matches(entry.getValue())) {
                match.rollback.record(block);
                block.setBlockData(entry.getValue(), false);
            }
            // Template blocks always open to air, whatever they were before closing.
            gate.open.put(block, air);
            layers.computeIfAbsent(block.getY(), k -> new ArrayList<>()).add(block);
        }
        gate.layers.addAll(layers.values());
        return gate;
    }

    /** Open all gates bottom-up in sync, then run {@code done}. Runs {@code done} at once if there are no layers. */
    static void open(DuelsModule module, Match match, Gate[] gates, Runnable done) {
        ConfigurationSection c = cfg(module);
        // The interval is at least one tick.
        int ticksPerLayer = Math.max(1, c.getInt("open-ticks-per-layer", 3));
        String sound = c.getString("open-sound", "block.piston.contract");
        String finalSound = c.getString("opened-sound", "block.iron_door.open");
        org.bukkit.Particle particle = Fx.particle(c.getString("open-particle", "CLOUD"), org.bukkit.Particle.CLOUD);

        // The number of runs equals the tallest gate's layer count. With gates of 4 and 6 layers
        // the task runs 6 times, and the shorter gate sits idle for the last 2.
        int maxLayers = 0;
        for (Gate gate : gates) {
            if (gate != null) {
                maxLayers = Math.max(maxLayers, gate.layers.size());
            }
        }
        if (maxLayers == 0) {
            done.run();
            return;
        }
        int total = maxLayers;
        // Single-element arrays let the lambda advance its counter and cancel its own task.
        int[] step = {0};
        BukkitTask[] task = new BukkitTask[1];
        task[0] = Bukkit.getScheduler().runTaskTimer(module.plugin(), () -> {
            int layer = step[0]++;
            for (Gate gate : gates) {
                if (gate == null || layer >= gate.layers.size()) {
                    continue;
                }
                Location soundAt = null;
                for (Block block : gate.layers.get(layer)) {
                    BlockData was = block.getBlockData();
                    match.rollback.record(block);
                    // A block missing from the open map is set to air.
                    block.setBlockData(gate.open.getOrDefault(block, Material.AIR.createBlockData()), false);
                    Location center = block.getLocation().add(0.5, 0.5, 0.5);
                    // Break particles use the replaced state, so they appear only when a real
                    // block was removed.
                    if (!was.getMaterial().isAir()) {
                        block.getWorld().spawnParticle(org.bukkit.Particle.BLOCK, center, 6, 0.25, 0.25, 0.25, 0.0, was);
                    }
                    Fx.spawn(center, particle, 1, 0.15, 0.01);
                    soundAt = center;
                }
                if (soundAt != null) {
                    // Pitch rises with each layer: layer 0 plays at 0.8 and layer 2 at 1.1.
                    Fx.sound(soundAt, sound, 0.6f, 0.8f + layer * 0.15f);
                }
            }
            // Once every layer is done, the task cancels itself, plays the final sound at the
            // first block of each gate's bottom layer, and then runs done.
            if (step[0] >= total) {
                task[0].cancel();
                for (Gate gate : gates) {
                    if (gate != null && !gate.layers.isEmpty() && !gate.layers.get(0).isEmpty()) {
                        Fx.sound(gate.layers.get(0).get(0).getLocation(), finalSound, 0.8f, 1.1f);
                    }
                }
                done.run();
            }
        }, 0L, ticksPerLayer);
        // The task is registered with the match so match-level handling can reach it.
        match.tasks.add(task[0]);
    }

    /** Instantly open any remaining cage blocks. */
    static void removeNow(Match match) {
        // Every block in the open map is set, whether or not open already reached it, and each
        // slot is cleared so a second call does nothing. These writes are not recorded in
        // rollback.
        for (int i = 0; i < match.gates.length; i++) {
            Gate gate = match.gates[i];
            if (gate != null) {
                gate.open.forEach((block, data) -> block.setBlockData(data, false));
                match.gates[i] = null;
            }
        }
    }
}
