package com.norsaria.modules.duels;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.plugin.Plugin;

/**
 * The before/after record for one arena. Blocks changed during a match are recorded here and put back
 * when {@link #restore()} runs.
 *
 * Recorded entries are also written to the database, so they survive until the restore succeeds.
 */
final class Rollback {

    /** A block's coordinates, usable as a map key. */
    record Pos(String world, int x, int y, int z) {
        static Pos of(Block block) {
            return new Pos(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        }
        /**
         * Gives "world;x;y;z", the form parse() reads back.
         */
        String serialize() { return world + ";" + x + ";" + y + ";" + z; }
        /**
         * Returns null when there are fewer than four fields or a coordinate is not an integer.
         * Fields after the fourth are ignored.
         */
        static Pos parse(String raw) {
            String[] p = raw.split(";");
            if (p.length < 4) return null;
            try { return new Pos(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])); }
            catch (NumberFormatException e) { return null; }
        }
        /**
         * Null while the world is not loaded.
         */
        Block block() {
            World w = Bukkit.getWorld(world);
            return w == null ? null : w.getBlockAt(x, y, z);
        }
    }

    private final String arena;
    private final DuelDatabase db;
    private final Plugin plugin;

    /** First state each position had when recorded; later changes never overwrite it. */
    private final Map<Pos, BlockState> originals = new LinkedHashMap<>();

    /** Positions of blocks placed during the match. */
    private final Set<Pos> placed = new HashSet<>();

    /**
     * Each entry is {serialized position, block data string} and waits here for the next flush.
     */
    private final List<String[]> unsaved = new ArrayList<>();
    private boolean flushScheduled;

    Rollback(String arena, DuelDatabase db, Plugin plugin) {
        this.arena = arena;
        this.db = db;
        this.plugin = plugin;
    }

    /** Schedules one flush of the unsaved entries on the next tick, unless one is already pending. */
    private void scheduleFlush() {
        // Many records in one tick share a single flush. Nothing is scheduled once the plugin is
        // disabled, and entries then wait for an explicit flush() or restore().
        if (flushScheduled || !plugin.isEnabled()) return;
        flushScheduled = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The flag is cleared before flushing, so records added later schedule a new flush.
            flushScheduled = false;
            flush();
        });
    }

    /** Snapshots a block before anything changes it. Safe to call repeatedly for the same position. */
    void record(Block block) {
        Pos pos = Pos.of(block);
        // The first snapshot wins, so the block is restored to its pre-match state and not some
        // state from mid-match.
        if (originals.containsKey(pos)) return;
        BlockState state = block.getState();
        originals.put(pos, state);
        unsaved.add(new String[]{pos.serialize(), state.getBlockData().getAsString()});
        scheduleFlush();
    }

    /** Like {@link #record(Block)} but for a block whose original state was captured elsewhere. */
    void record(Block block, BlockState original) {
        Pos pos = Pos.of(block);
        if (originals.containsKey(pos) || original == null) return;
        originals.put(pos, original);
        unsaved.add(new String[]{pos.serialize(), original.getBlockData().getAsString()});
        scheduleFlush();
    }

    /** Marks {@code block} as placed during the match. */
    void markPlaced(Block block) { placed.add(Pos.of(block)); }

    /** Forgets a placed position. */
    void unmarkPlaced(Block block) { placed.remove(Pos.of(block)); }

    boolean isPlaced(Block block) { return placed.contains(Pos.of(block)); }

    boolean isEmpty() { return originals.isEmpty(); }
    int size() { return originals.size(); }

    /** Writes anything not yet persisted to the database. */
    void flush() {
        if (unsaved.isEmpty()) return;
        // A copy is passed, so clearing unsaved afterwards cannot change what the database
        // received.
        db.saveRollback(arena, new ArrayList<>(unsaved));
        unsaved.clear();
    }

    /**
     * Puts everything back, newest-recorded first, then forgets it. If any block fails to update, the
     * saved entries are kept in the database instead of being cleared.
     */
    void restore() {
        List<BlockState> states = new ArrayList<>(originals.values());
        boolean failed = false;
        // LinkedHashMap keeps insertion order, so walking it backwards restores the newest entries
        // first.
        for (int i = states.size() - 1; i >= 0; i--) {
            try {
                // force=true, applyPhysics=false
                states.get(i).update(true, false);
            } catch (Exception e) {
                failed = true;
            }
        }
        // Memory is cleared even after a failure; from then on only the database holds the
        // entries.
        originals.clear();
        placed.clear();
        if (failed) {
            flush(); // make sure every position recorded so far is saved
        } else {
            // Clearing this first makes an already-scheduled flush do nothing, so it cannot write
            // entries back after the clear.
            unsaved.clear();
            db.clearRollback(arena);
        }
    }
}
