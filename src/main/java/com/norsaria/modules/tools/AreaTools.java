/*
 * Expands a block broken with a recognised tool into a multi-block break. For area tools, onDamage
 * records which face each player last hit, and onBreak uses it to lay a plane of blocks behind
 * that face and break them at once. The tree feller collects connected logs plus nearby natural
 * leaves, then hands them to a repeating task that breaks a few per tick. The shared breaking set
 * keeps the secondary breaks from re-entering onBreak, and the felling set allows one running tree
 * per player. Throughout, the tool is tracked by its uid so that a swapped, dropped or broken tool
 * stops the work.
 */
package com.norsaria.modules.tools;

import com.norsaria.text.Text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/** Hammer and Excavator (plane behind the broken face) and TreeCapitator (log flood fill with leaf check). */
final class AreaTools implements Listener {

    private final ToolsModule module;
    /** Re-entrancy guard: breaking blocks programmatically fires more BlockBreakEvents. */
    private final Set<UUID> breaking = new HashSet<>();
    /** Players whose tree is being felled over several ticks (one chop at a time). */
    private final Set<UUID> felling = new HashSet<>();
    /**
     * Last face each player damaged, overwritten on every hit and read by area; entries are
     * cleared only when the player quits.
     */
    private final Map<UUID, BlockFace> lastFace = new HashMap<>();

    AreaTools(ToolsModule module) {this.module = module;}

    /** Track which face the player attacked, for the plane orientation. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(BlockDamageEvent event) {
        // Recorded at MONITOR with cancelled events ignored, so only a face the player really
        // started mining is stored.
        lastFace.put(event.getPlayer().getUniqueId(), event.getBlockFace());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        lastFace.remove(id);
        // Removing the felling entry on quit does not stop a running Feller; that task ends itself
        // on its next tick because the player is offline.
        felling.remove(id);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Blocks broken by area or Feller via player.breakBlock fire this same event while the
        // player's id is in breaking, so they are ignored here.
        if (breaking.contains(player.getUniqueId())) return; // our own secondary break
        ItemStack hand = player.getInventory().getItemInMainHand();
        ToolDef def = module.items().identify(hand);
        if (def == null) return;
        // An expired tool stops only the extra breaks; the block the player broke still breaks
        // normally.
        if (module.expireHeld(player)) return;  // expired tool
        if (def.type() != ToolType.HAMMER
                && def.type() != ToolType.EXCAVATOR
                && def.type() != ToolType.TREECAPITATOR) return;
        // Sneaking turns the area effect off unless the config sets this to false, so a single
        // block can still be mined with the tool.
        if (module.config().getBoolean("settings.sneak-disables", true)
                && player.isSneaking()) return;
        // The player's own break is never cancelled here; a refusal only skips the area or tree
        // work.
        if (!module.canUse(player, def, true)) return;

        if (def.type() == ToolType.TREECAPITATOR) {
            fell(player, event.getBlock(), def);
        } else {
            area(player, event.getBlock(), def);
        }
    }

    // ================================================================ area

    private void area(Player player, Block origin, ToolDef def) {
        ItemStack tool = player.getInventory().getItemInMainHand();
        List<Tag<Material>> tags = def.mineable();
        // If the broken block itself does not match the tool's tags, no neighbours are taken
        // either.
        if (!mineable(origin.getType(), tags)) return;

        BlockFace face = lastFace.get(player.getUniqueId());
        // Fallback when no face was recorded: the face the player is looking at within 6 blocks,
        // and UP if even that gives nothing.
        if (face == null) face = player.getTargetBlockFace(6);
        if (face == null) face = BlockFace.UP;
        List<Block> targets = plane(origin, face, def.radius(), def.depth());

        boolean onlySofter = def.flag("only-softer-blocks", false);
        float originHardness = origin.getType().getHardness();

        // The origin is broken by the event itself, so one slot is taken off the cap; with
        // maxBlocks 9, up to 8 further blocks break here.
        int max = def.maxBlocks(module.globalCap()) - 1; // origin already counts
        boolean perBlock = def.flag("durability-per-block", true);
        // Wear before any extra break, restored afterwards when durability is not charged per
        // block.
        int savedDamage = damage(tool);
        String uid = module.items().uid(tool);
        // Without a uid the loop could not tell whether the tool is still in hand, so nothing more
        // is broken.
        if (uid == null) return;

        int broken = 0;
        breaking.add(player.getUniqueId());
        try {
            for (Block block : targets) {
                if (broken >= max) break;
                ItemStack current = player.getInventory().getItemInMainHand();
                // The hand is read again each time because a previous break may have destroyed or
                // swapped the tool.
                if (!uid.equals(module.items().uid(current))) break; // tool gone
                if (!eligible(block, current, tags)) continue;
                if (onlySofter && block.getType().getHardness() > originHardness) continue;
                // When wear is rolled back afterwards, the loop still stops before the hit that
                // would destroy the item, since a destroyed item cannot be restored.
                if (!perBlock && almostBroken(current)) break;
                // breakBlock fires a real BlockBreakEvent, so protection plugins can veto it; a
                // false result leaves the block and does not count.
                if (player.breakBlock(block)) broken++;   // real event -> other plugins
            }
        } finally {
            // Clearing the guard in finally keeps onBreak working for this player even if a break
            // throws.
            breaking.remove(player.getUniqueId());
        }
        if (broken == 0) return;

        if (!perBlock) {
            ItemStack after = player.getInventory().getItemInMainHand();
            // Wear is only written back if the same tool is still in hand.
            if (uid.equals(module.items().uid(after))) setDamage(after, savedDamage);
        }
        module.fx(origin.getLocation().toCenterLocation(), def.type().effect());
        // One use is taken per area swing, however many blocks broke.
        takeUse(player, uid);
        afterUse(player, def, uid);
    }

    /** A plane of {@code 2*radius+1} wide, {@code depth} blocks deep, behind the broken face, nearest first. */
    private static List<Block> plane(Block origin, BlockFace face, int radius, int depth) {
        List<Block> blocks = new ArrayList<>();
        BlockFace back = face.getOppositeFace();
        for (int d = 0; d < depth; d++) {
            for (int a = -radius; a <= radius; a++) {
                for (int b = -radius; b <= radius; b++) {
                    if (d == 0 && a == 0 && b == 0) continue; // the origin itself
                    int dx;
                    int dy;
                    int dz;
                    switch (face) {
                        case UP, DOWN -> { dx = a; dy = 0; dz = b; }
                        case NORTH, SOUTH -> { dx = a; dy = b; dz = 0; }
                        default -> { dx = 0; dy = b; dz = a; }
                    }
                    blocks.add(origin.getRelative(
                            dx + back.getModX() * d,
                            dy + back.getModY() * d,
                            dz + back.getModZ() * d));
                }
            }
        }
        // Sorted by Manhattan distance from the origin so the block cap keeps the closest blocks;
        // ties keep the order they were generated in.
        blocks.sort(Comparator.comparingInt(block -> Math.abs(block.getX() - origin.getX())
                + Math.abs(block.getY() - origin.getY()) + Math.abs(block.getZ() - origin.getZ())));
        return blocks;
    }

    /** Whether any of the tool's tags covers the material. */
    private static boolean mineable(Material type, List<Tag<Material>> tags) {
        for (Tag<Material> tag : tags) if (tag.isTagged(type)) return true;
        return false;
    }

    private boolean eligible(Block block, ItemStack tool, List<Tag<Material>> tags) {
        Material type = block.getType();
        if (type.isAir() || block.isLiquid()) return false;
        // A negative hardness marks a block that cannot be mined, such as bedrock.
        if (type.getHardness() < 0) return false;                 // unbreakable
        if (module.blacklist().contains(type)) return false;
        if (!mineable(type, tags)) return false;
        // Requires the held tool to be a proper tool for the block, on top of the tag check.
        if (!block.isPreferredTool(tool)) return false;
        // Tile entities (containers and the like) are skipped.
        return !(block.getState(false) instanceof TileState);
    }

    // ============================================================== feller

    private void fell(Player player, Block origin, ToolDef def) {
        // Only one tree per player at a time: a tree is not started while a Feller for that player
        // is still registered in felling.
        if (!isLog(origin.getType()) || felling.contains(player.getUniqueId())) return;
        // The cap counts the origin log too, so logs holds at most max - 1 blocks; with max 64, 63
        // more logs.
        int max = def.maxBlocks(module.globalCap());
        boolean sameType = def.flag("same-type-only", false);

        Material originType = origin.getType();
        // The origin is marked seen but not added to logs, because the player's own break removes
        // it.
        Set<Block> logs = new LinkedHashSet<>();
        ArrayDeque<Block> queue = new ArrayDeque<>();
        queue.add(origin);
        Set<Block> seen = new HashSet<>();
        seen.add(origin);
        boolean capped = false;
        while (!queue.isEmpty()) {
            Block cur = queue.poll();
            // All 26 neighbours, diagonals included, so branches that touch only at an edge or
            // corner are still reached.
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        Block next = cur.getRelative(x, y, z);
                        // Set.add returning false means the block was already visited.
                        if (!seen.add(next)) continue;
                        Material type = next.getType();
                        if (!isLog(type)) continue;
                        if (sameType && type != originType) continue;
                        // Past the cap, further logs are only flagged and never queued; the search
                        // runs until the queue is empty.
                        if (logs.size() >= max - 1) {
                            capped = true;
                            continue;
                        }
                        logs.add(next);
                        queue.add(next);
                    }
                }
            }
        }

        boolean wantLeaves = def.flag("break-leaves", true);
        boolean requireLeaves = def.flag("require-leaves", true);
        // Skip the leaf search when leaves are neither broken nor required.
        Set<Block> leaves = wantLeaves || requireLeaves
                ? leaves(origin, logs, def) : Set.of();
        // With require-leaves on, logs that have no natural leaves nearby are not felled, and only
        // the origin breaks.
        if (requireLeaves && leaves.isEmpty()) return;
        // Nothing beyond the origin to break: no logs, and no leaves that are wanted.
        if (logs.isEmpty() && (!wantLeaves || leaves.isEmpty())) return;
        if (capped) module.msg(player, "tree-too-big", Text.ph("max", max));

        // Logs bottom-up first, then leaves bottom-up.
        List<Block> order = new ArrayList<>(logs);
        // List.sort is stable, so logs at the same height keep the search order.
        order.sort(Comparator.comparingInt(Block::getY));
        if (wantLeaves) {
            List<Block> leafOrder = new ArrayList<>(leaves);
            leafOrder.sort(Comparator.comparingInt(Block::getY));
            order.addAll(leafOrder);
        }

        // logCount lets the task tell that the first entries of order are logs and the rest
        // leaves; it starts one tick later and runs every tick.
        new Feller(player, def, order, logs.size()).runTaskTimer(module.plugin(), 1L, 1L);
    }

    /** Natural leaves reachable from the logs within leaf-range face steps, up to the global cap. */
    private Set<Block> leaves(Block origin, Set<Block> logs, ToolDef def) {
        // leaf-range is clamped to 1..8 face steps, with 4 as the default.
        int range = Math.max(1, Math.min(8, def.section().getInt("leaf-range", 4)));
        int cap = module.globalCap();
        Set<Block> found = new LinkedHashSet<>();
        Map<Block, Integer> depth = new HashMap<>();
        ArrayDeque<Block> queue = new ArrayDeque<>();
        List<Block> starts = new ArrayList<>(logs);
        // The origin is added as a seed as well, since it is not in logs.
        starts.add(origin);
        for (Block start : starts) {
            depth.put(start, 0);
            queue.add(start);
        }

        BlockFace[] neighbors = {
                BlockFace.UP, BlockFace.DOWN,
                BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST
        };
        // The cap is checked only before each poll, so one block can push found up to five past
        // the cap.
        while (!queue.isEmpty() && found.size() < cap) {
            Block current = queue.poll();
            int distance = depth.get(current);
            // Leaves at the range limit are kept but not expanded; with range 4, leaves up to 4
            // steps away are found.
            if (distance >= range) continue;
            for (BlockFace neighbor : neighbors) {
                Block next = current.getRelative(neighbor);
                // depth doubles as the visited set, and the seeds already have entries, so logs
                // and the origin are never added as leaves; only leaves are queued, so the search
                // moves only through leaves.
                if (depth.containsKey(next) || !isNaturalLeaf(next)) continue;
                depth.put(next, distance + 1);
                found.add(next);
                queue.add(next);
            }
        }
        return found;
    }

    /**
     * Breaks the prepared order a batch per tick, checking every tick that the player is online
     * and still holding the same tool.
     */
    private final class Feller extends BukkitRunnable {
        private final Player player;
        private final ToolDef def;
        private final List<Block> order;
        private final int logCount;
        private final String uid;
        private final boolean perBlock;
        private int savedDamage;
        /**
         * Blocks broken per tick, at least 1 and 6 by default.
         */
        private final int perTick;
        /**
         * index is the next position in order; entries that are skipped still advance it.
         */
        private int index;
        /**
         * Counts broken logs only; leaves never add to it.
         */
        private int broken;

        Feller(Player player, ToolDef def, List<Block> order, int logCount) {
            this.player = player;
            this.def = def;
            this.order = order;
            this.logCount = logCount;
            ItemStack tool = player.getInventory().getItemInMainHand();
            // uid is captured once at the start; every later tick compares against it. Damage is
            // read again on the first tick, once the origin log's wear has been applied.
            this.uid = module.items().uid(tool);
            this.perBlock = def.flag("durability-per-block", true);
            this.savedDamage = damage(tool);
            this.perTick = Math.max(1, def.section().getInt("blocks-per-tick", 6));
            // Registered in the constructor, so fell refuses a second tree even before this task's
            // first tick.
            felling.add(player.getUniqueId());
        }

        @Override
        public void run() {
            if (!module.isEnabled() || !player.isOnline()) {
                finish();
                return;
            }
            ItemStack tool = player.getInventory().getItemInMainHand();
            if (uid == null || !uid.equals(module.items().uid(tool))) {
                finish(); // tool switched or gone
                return;
            }
            if (index == 0) savedDamage = damage(tool);
            int done = 0;
            breaking.add(player.getUniqueId());
            try {
                while (done < perTick && index < order.size()) {
                    Block block = order.get(index);
                    boolean log = index < logCount;
                    index++;
                    // The world may have changed since the search, so a block that is no longer a
                    // log or natural leaf is skipped and does not count toward perTick.
                    if (log ? !isLog(block.getType()) : !isNaturalLeaf(block)) continue;
                    // Only log breaks go through the tool, so only they are checked for wear;
                    // breakLeaf does not use it.
                    if (log && !perBlock && almostBroken(player.getInventory().getItemInMainHand())) {
                        index = order.size(); // stop before the tool breaks
                        break;
                    }
                    BlockData data = block.getBlockData();
                    Location center = block.getLocation().toCenterLocation();
                    boolean ok = log ? player.breakBlock(block) : breakLeaf(block);
                    if (!ok) continue;
                    // One use is taken when the first log breaks, not one per log.
                    if (log && ++broken == 1) takeUse(player, uid);
                    center.getWorld().spawnParticle(Particle.FALLING_DUST, center, 6, 0.3, 0.3, 0.3, 0.0, data);
                    if (!uid.equals(module.items().uid(player.getInventory().getItemInMainHand()))) {
                        index = order.size(); // tool gone: stop
                        break;
                    }
                    done++;
                }
            } finally {
                breaking.remove(player.getUniqueId());
            }
            // The fall effect plays at the last block this tick processed, which may be a skipped
            // one.
            if (done > 0 && index <= order.size()) {
                Block last = order.get(Math.min(index, order.size()) - 1);
                module.fx(last.getLocation().toCenterLocation(), "tree-fall");
            }
            if (index >= order.size()) finish();
        }

        /** Fires a break event so protection plugins can veto, then breaks the leaf. */
        private boolean breakLeaf(Block block) {
            // callEvent returns false when a listener cancels, and the leaf then stays.
            BlockBreakEvent event = new BlockBreakEvent(block, player);
            if (!event.callEvent()) return false;
            // Drops are produced only when the event still allows them; otherwise the leaf is just
            // set to air.
            if (event.isDropItems()) block.breakNaturally(true);
            else block.setType(Material.AIR);
            return true;
        }

        /**
         * Cancels the timer first and frees the player's felling slot, then restores wear and
         * settles the use only if the player is online.
         */
        private void finish() {
            cancel();
            felling.remove(player.getUniqueId());
            if (!player.isOnline()) return;
            ItemStack tool = player.getInventory().getItemInMainHand();
            if (!perBlock && uid != null && uid.equals(module.items().uid(tool))) {
                setDamage(tool, savedDamage);
            }
            if (broken > 0) {
                module.fx(player.getLocation(), "tree-done");
                // Settling runs only when a log broke, which is also the only case where a use was
                // taken.
                afterUse(player, def, uid);
            }
        }
    }

    private static boolean isLog(Material type) {
        return Tag.LOGS.isTagged(type);
    }

    /**
     * Nether wart blocks and shroomlight always count; other leaves only when tagged as leaves and
     * not persistent.
     */
    private static boolean isNaturalLeaf(Block block) {
        Material type = block.getType();
        // Nether tree canopy blocks count as leaves.
        if (type == Material.NETHER_WART_BLOCK
                || type == Material.WARPED_WART_BLOCK
                || type == Material.SHROOMLIGHT) return true;
        if (!Tag.LEAVES.isTagged(type)) return false;
        // Persistent (player-placed) leaves stay.
        return !(block.getBlockData() instanceof Leaves leaves)
                || !leaves.isPersistent();
    }

    // ============================================================ plumbing

    /** Takes one use from the tool if it is still in hand. */
    private void takeUse(Player player, String uid) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The uid check keeps a use from being taken from a different item that has replaced the
        // tool in hand.
        if (uid != null && uid.equals(module.items().uid(hand))) module.items().takeUse(hand);
    }

    /** Settles the use a tick later, once the break events have run. */
    private void afterUse(Player player, ToolDef def, String uid) {
        // Run on the next tick, when the break events have finished; the tool is then located by
        // uid in any slot, and slotOf returning below 0 means it is gone.
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            if (!player.isOnline()) return;
            int slot = module.items().slotOf(player, uid);
            if (slot >= 0) module.items().settleUse(player, def, slot);
        });
    }

    private static int damage(ItemStack item) {
        // Null or non-damageable items count as 0 damage.
        return item != null && item.getItemMeta() instanceof Damageable damageable
                ? damageable.getDamage() : 0;
    }

    private static void setDamage(ItemStack item, int damage) {
        ItemMeta meta = item.getItemMeta();
        // Non-damageable items are left unchanged.
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(damage);
            item.setItemMeta(meta);
        }
    }

    /** Whether one more hit would destroy the tool. */
    private static boolean almostBroken(ItemStack item) {
        if (!(item.getItemMeta() instanceof Damageable damageable)) return false;
        if (item.getItemMeta().isUnbreakable()) return false;
        // The item's own max damage wins over the material default; with a maximum of 250, damage
        // 249 or more means one more hit destroys it.
        int max = damageable.hasMaxDamage() ? damageable.getMaxDamage() : (int) item.getType().getMaxDurability();
        return max > 0 && damageable.getDamage() >= max - 1;
    }

}
