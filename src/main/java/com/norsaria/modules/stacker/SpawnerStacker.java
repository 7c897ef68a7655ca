/*
 * Keeps a count for each stacked mob spawner. Records live in a position map and a per-chunk
 * index, are saved through SpawnerStorage on every change, and show their amount on a TextDisplay
 * hologram. Placing a typed spawner item adds a record, which on the next tick may merge into a
 * nearby spawner of the same type. Right-clicking with a matching item raises the count, and
 * breaking gives back one item or the whole stack. Spawner spawns pass the amount to the mob
 * module or spawn extra copies, and chunk events manage holograms and drop stale records.
 * loadSettings and load must run before the handlers can rely on settings and records.
 */
package com.norsaria.modules.stacker;

import com.norsaria.compat.Compat;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

final class SpawnerStacker implements Listener {

    /**
     * ONE takes a single spawner per break and leaves the block standing; ALL removes the block
     * and gives back the whole stack.
     */
    enum BreakMode { ONE, ALL }

    private final StackerModule module;
    private final SpawnerStorage storage;
    private final SpawnerItems items;
    private final NamespacedKey hologramKey;

    /**
     * Holds one record per block position, and byChunk holds the same positions grouped by chunk
     * so chunk events can find them without a scan; index() and delete() keep the two maps in
     * step.
     */
    private final Map<SpawnerData.Pos, SpawnerData> spawners = new ConcurrentHashMap<>();
    private final Map<SpawnerData.ChunkPos, Set<SpawnerData.Pos>> byChunk = new ConcurrentHashMap<>();
    /**
     * Holds at most one display per position; this map and delayResets are plain collections,
     * changed only from event handlers and scheduled tasks.
     */
    private final Map<SpawnerData.Pos, TextDisplay> holograms = new HashMap<>();
    /**
     * Positions with a delay reset already scheduled, so a burst of cancelled spawns at one
     * spawner queues only one task.
     */
    private final Set<SpawnerData.Pos> delayResets = new HashSet<>();
    /**
     * Set while canBuild fires its simulated place event, so the onPlace, onBreakCheck and onBreak
     * handlers ignore the events that check causes.
     */
    private boolean checking;

    // settings
    private boolean enabled;
    private int maxStack, stackRadius;
    private boolean sneakPlacesSeparately, requireSilk, requirePickaxe, requirePermission, protectWithoutSilk;
    private BreakMode breakMode;
    private boolean sneakBreaksAll, dropToInventory, dropXp, creativeDrops;
    private boolean explosionProtection, blockEggs, noAi;
    private int extraCap;
    private boolean guiEnabled, validateOnLoad;
    private Set<EntityType> blockedTypes = Set.of();
    private boolean holoEnabled; private int holoMin; private double holoOffset; private String holoFormat;

    SpawnerStacker(StackerModule module) {
        this.module = module;
        this.storage = new SpawnerStorage(module.plugin().database());
        this.items = new SpawnerItems(module);
        this.hologramKey = module.key("hologram");
    }

    /**
     * Reads settings and clamps them: maxStack is at least 1, stackRadius is kept between 0 and 8
     * (a configured 12 becomes 8), and extraCap is at least 0; an unknown break-mode falls back to
     * ONE.
     */
    void loadSettings() {
        FileConfiguration c = module.config();
        enabled = c.getBoolean("spawners.enabled", true);
        maxStack = Math.max(1, c.getInt("spawners.max-stack", 16));
        stackRadius = Math.max(0, Math.min(8, c.getInt("spawners.stack-radius", 3)));
        sneakPlacesSeparately = c.getBoolean("spawners.sneak-places-separately", true);
        requireSilk = c.getBoolean("spawners.require-silk-touch", true);
        requirePickaxe = c.getBoolean("spawners.require-pickaxe", true);
        requirePermission = c.getBoolean("spawners.require-mine-permission", false);
        protectWithoutSilk = c.getBoolean("spawners.protect-without-silk", true);
        try { breakMode = BreakMode.valueOf(c.getString("spawners.break-mode", "ONE").toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { breakMode = BreakMode.ONE; }
        sneakBreaksAll = c.getBoolean("spawners.sneak-breaks-whole-stack", true);
        dropToInventory = c.getBoolean("spawners.drop-to-inventory", true);
        dropXp = c.getBoolean("spawners.drop-xp-when-picked-up", false);
        creativeDrops = c.getBoolean("spawners.creative-drops", false);
        explosionProtection = c.getBoolean("spawners.explosion-protection", true);
        blockEggs = c.getBoolean("spawners.block-spawn-egg-change", true);
        noAi = c.getBoolean("spawners.spawner-mobs-no-ai", false);
        extraCap = Math.max(0, c.getInt("spawners.unstackable-extra-spawns", 4));
        guiEnabled = c.getBoolean("spawners.gui", true);
        validateOnLoad = c.getBoolean("spawners.validate-on-chunk-load", true);

        // The blocked set is built apart and swapped in at the end; a name that EntityType.valueOf
        // rejects is logged unless Compat.newerContent accepts it.
        Set<EntityType> blocked = new HashSet<>();
        for (String name : c.getStringList("spawners.blocked-types")) {
            try { blocked.add(EntityType.valueOf(name.toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException e) {
                if (!Compat.newerContent(name))
                    module.plugin().getLogger().warning("[stacker] Unknown mob type in spawners.blocked-types: " + name);
            }
        }
        blockedTypes = blocked;

        holoEnabled = c.getBoolean("holograms.enabled", true);
        // A minimum below 1 is raised to 1, so a hologram never needs an amount under 1.
        holoMin = Math.max(1, c.getInt("holograms.min-amount", 1));
        holoOffset = c.getDouble("holograms.height", 1.15);
        holoFormat = c.getString("holograms.format", "<yellow><b><amount>x</b></yellow> <white><type> Spawner");
    }

    /**
     * storage.init must come before loadAll; records are only indexed here, and
     * spawnLoadedHolograms is what creates their displays.
     */
    void load() {
        storage.init();
        for (SpawnerData data : storage.loadAll())
            index(data);
    }

    boolean spawnerMobsNoAi() { return noAi; }

    SpawnerItems items() { return items; }
    int maxStack() { return maxStack; }
    int tracked() { return spawners.size(); }

    /**
     * A record already stored at the same position is replaced; the chunk's set is created on
     * demand as a concurrent key set.
     */
    private void index(SpawnerData data) {
        spawners.put(data.pos(), data);
        byChunk.computeIfAbsent(data.pos().chunk(), k -> ConcurrentHashMap.newKeySet()).add(data.pos());
    }

    SpawnerData get(Block block) { return spawners.get(SpawnerData.Pos.of(block)); }
    /**
     * A spawner with no record counts as one, like a single vanilla spawner.
     */
    int amountAt(Block block) { SpawnerData d = get(block); return d == null ? 1 : d.amount(); }

    /**
     * Returns the existing record unchanged, so the type argument matters only for a new record,
     * which starts at amount 1 and is saved at once.
     */
    SpawnerData getOrCreate(Block block, EntityType type) {
        SpawnerData d = get(block);
        if (d != null) return d;
        d = new SpawnerData(SpawnerData.Pos.of(block), type, 1);
        index(d);
        storage.save(d);
        return d;
    }

    /**
     * Every change to a record's amount or type must pass through here so the database and the
     * hologram both follow it.
     */
    void changed(SpawnerData data) {
        storage.save(data);
        refreshHologram(data);
    }

    /**
     * Does nothing for an untracked position; the chunk entry is removed once its last position
     * goes, so byChunk never keeps empty sets.
     */
    void delete(SpawnerData.Pos pos) {
        if (spawners.remove(pos) == null) return;
        Set<SpawnerData.Pos> set = byChunk.get(pos.chunk());
        if (set != null) { set.remove(pos); if (set.isEmpty()) byChunk.remove(pos.chunk()); }
        storage.delete(pos);
        removeHologram(pos);
    }

    /**
     * Returns null for a block that is not a spawner or whose state is not a CreatureSpawner;
     * getState(false) reads the state without taking a snapshot.
     */
    static EntityType typeAt(Block block) {
        if (block.getType() != Material.SPAWNER) return null;
        return block.getState(false) instanceof CreatureSpawner cs ? cs.getSpawnedType() : null;
    }

    /**
     * Null, non-living, non-spawnable, player and blocked types are all refused.
     */
    boolean allowedType(EntityType type) {
        return type != null && type.isAlive() && type.isSpawnable()
                && type != EntityType.PLAYER && !blockedTypes.contains(type);
    }

    /**
     * Sets the type, then applies the configured overrides. Example: max-delay 200 on a spawner
     * with min 300 first lowers min to 200, so min never exceeds max while max is set. A min-delay
     * of 500 then becomes min(500, 200) = 200. Max, range and nearby values of 0 or below, and min
     * values below 0, leave the spawner's own values in place.
     */
    private void applyType(Block block, EntityType type) {
        if (!(block.getState() instanceof CreatureSpawner cs)) return;
        cs.setSpawnedType(type);
        FileConfiguration c = module.config();
        // negative values keep the spawner's own settings
        int minDelay = c.getInt("spawners.settings.min-delay", -1);
        int maxDelay = c.getInt("spawners.settings.max-delay", -1);
        if (maxDelay > 0) {
            int max = Math.max(1, maxDelay);
            if (cs.getMinSpawnDelay() > max) cs.setMinSpawnDelay(max);
            cs.setMaxSpawnDelay(max);
        }
        if (minDelay >= 0) cs.setMinSpawnDelay(Math.min(minDelay, cs.getMaxSpawnDelay()));
        int range = c.getInt("spawners.settings.required-player-range", -1);
        if (range > 0) cs.setRequiredPlayerRange(range);
        int nearby = c.getInt("spawners.settings.max-nearby-entities", -1);
        if (nearby > 0) cs.setMaxNearbyEntities(nearby);
        // Forced update without physics, so the snapshot is written back even if the block state
        // changed in the meantime.
        cs.update(true, false);
    }

    // ---- holograms ----

    void refreshHologram(SpawnerData data) {
        // Removes the display when holograms or the module are off, when the amount is below
        // holoMin (holoMin 2 with amount 1 shows nothing), or when the chunk is unloaded; an
        // existing valid display only gets new text, and otherwise a new one is spawned.
        SpawnerData.Pos pos = data.pos();
        if (!holoEnabled || !enabled || data.amount() < holoMin || !pos.isLoaded()) {
            removeHologram(pos);
            return;
        }
        Component line = module.name(holoFormat, "type", module.mobName(data.type()), data.amount());
        TextDisplay display = holograms.get(pos);
        if (display != null && display.isValid()) {
            display.text(line);
            return;
        }
        World world = pos.bukkitWorld();
        if (world == null) return;
        FileConfiguration c = module.config();
        // Alpha is clamped to 0 to 255; the default 0 gives a fully clear background.
        int alpha = Math.max(0, Math.min(255, c.getInt("holograms.background-alpha", 0)));
        Location at = new Location(world, pos.x() + 0.5, pos.y() + holoOffset, pos.z() + 0.5);
        // configured before it becomes visible; tagged and non-persistent
        display = world.spawn(at, TextDisplay.class, d -> {
            d.text(line);
            d.setBillboard(Display.Billboard.CENTER);
            d.setAlignment(TextDisplay.TextAlignment.CENTER);
            d.setBackgroundColor(Color.fromARGB(alpha, 0, 0, 0));
            d.setShadowed(c.getBoolean("holograms.shadow", true));
            d.setSeeThrough(c.getBoolean("holograms.see-through", false));
            d.setViewRange((float) c.getDouble("holograms.view-range", 0.4));
            d.setPersistent(false);
            d.getPersistentDataContainer().set(hologramKey, PersistentDataType.BYTE, (byte) 1);
        });
        holograms.put(pos, display);
    }

    /**
     * The map entry is dropped even when the display is already gone, so a stale reference never
     * lingers.
     */
    private void removeHologram(SpawnerData.Pos pos) {
        TextDisplay display = holograms.remove(pos);
        if (display != null) display.remove();
    }

    /**
     * Loops over a copy of the records because delete() removes entries during the loop; records
     * are pruned only when the block is known and is no longer a spawner.
     */
    void spawnLoadedHolograms() {
        for (SpawnerData data : new ArrayList<>(spawners.values())) {
            if (!data.pos().isLoaded()) continue;
            Block block = data.pos().block();
            if (validateOnLoad && block != null && block.getType() != Material.SPAWNER) { delete(data.pos()); continue; }
            refreshHologram(data);
        }
    }

    /**
     * refreshHologram only updates the text of a live display, so removing every display first
     * makes new ones pick up the current background, shadow and view-range settings.
     */
    void refreshAllHolograms() {
        for (SpawnerData.Pos pos : new ArrayList<>(holograms.keySet())) removeHologram(pos);
        spawnLoadedHolograms();
    }

    /**
     * Closes any open SpawnerMenu and removes all displays; records need no saving here because
     * each change was already saved through storage.save.
     */
    void shutdown() {
        for (Player player : Bukkit.getOnlinePlayers())
            if (Compat.topInventory(player).getHolder() instanceof SpawnerMenu) player.closeInventory();
        for (TextDisplay display : holograms.values()) display.remove();
        holograms.clear();
    }

    // ---- chunk events ----

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Positions are copied now because the chunk's set may change before the task runs; the
        // task checks again that each record still exists and is loaded.
        SpawnerData.ChunkPos cp = SpawnerData.ChunkPos.of(event.getChunk());
        Set<SpawnerData.Pos> set = byChunk.get(cp);
        if (set == null || set.isEmpty()) return;
        List<SpawnerData.Pos> positions = new ArrayList<>(set);
        // handled on the next tick, after the chunk has finished loading
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            for (SpawnerData.Pos pos : positions) {
                SpawnerData data = spawners.get(pos);
                if (data == null || !pos.isLoaded()) continue;
                Block block = pos.block();
                if (validateOnLoad && block != null && block.getType() != Material.SPAWNER) {
                    delete(pos); // block is gone; drop the record
                    continue;
                }
                refreshHologram(data);
            }
        });
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Only displays are removed; the records stay indexed, so the next chunk load can bring
        // them back.
        Set<SpawnerData.Pos> set = byChunk.get(SpawnerData.ChunkPos.of(event.getChunk()));
        if (set == null) return;
        // despawn the visuals; records stay in memory and the database
        for (SpawnerData.Pos pos : set) removeHologram(pos);
    }

    // ---- vanilla spawn interception ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        // Every spawner mob is marked and, with noAi, made unaware, even when the stacker is
        // disabled; only the stacking logic below is skipped.
        CreatureSpawner spawner = event.getSpawner();
        if (spawner == null) return;
        Entity spawned = event.getEntity();
        module.mobs().markSpawnerMob(spawned);
        if (noAi && spawned instanceof Mob mob) mob.setAware(false);
        if (!enabled) return;

        int amount = amountAt(spawner.getBlock());
        // When the mob module handles the spawn with the stack amount, this handler does nothing
        // more.
        if (spawned instanceof LivingEntity living
                && module.mobs().handleSpawnerSpawn(living, amount, event)) {
            // a cancelled spawn still gets a fresh delay on the next tick
            if (event.isCancelled()) resetDelayLater(spawner.getBlock());
            return;
        }
        // Example: amount 10 with extraCap 4 spawns min(9, 4) = 4 extra copies; an amount of 1 or
        // a cap of 0 spawns none.
        if (amount <= 1 || extraCap <= 0) return;

        // mobs that can't be stacked get separate extra copies, capped by extraCap
        spawnExtra(spawned.getType(), spawned.getLocation(), Math.min(amount - 1, extraCap));
    }

    /** Sets a new random delay between the spawner's min and max on the next tick. */
    private void resetDelayLater(Block block) {
        SpawnerData.Pos pos = SpawnerData.Pos.of(block);
        // add returns false when a reset is already pending for this position, so the call is
        // skipped.
        if (!delayResets.add(pos)) return;
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            delayResets.remove(pos);
            if (block.getType() != Material.SPAWNER || !(block.getState() instanceof CreatureSpawner cs)) return;
            int min = Math.max(0, cs.getMinSpawnDelay());
            int max = Math.max(min, cs.getMaxSpawnDelay());
            // Example: min 200 and max 800 give nextInt(601), so the delay falls between 200 and
            // 800 inclusive; max is clamped to at least min, so the bound is always at least 1.
            cs.setDelay(min + ThreadLocalRandom.current().nextInt(max - min + 1));
            cs.update(true, false);
        });
    }

    private void spawnExtra(EntityType type, Location where, int copies) {
        // Types with no entity class, or that are not spawnable, cannot be spawned this way.
        if (type.getEntityClass() == null || !type.isSpawnable()) return;
        // spawned on the next tick, only while the chunk is still loaded
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            World world = where.getWorld();
            // Shifting a block coordinate right by 4 gives its chunk coordinate, so the copies
            // spawn only if the original's chunk is still loaded.
            if (world == null || !world.isChunkLoaded(where.getBlockX() >> 4, where.getBlockZ() >> 4)) return;
            for (int i = 0; i < copies; i++)
                world.spawnEntity(where, type, CreatureSpawnEvent.SpawnReason.SPAWNER, entity -> {
                    module.mobs().markSpawnerMob(entity);
                    if (noAi && entity instanceof Mob mob) mob.setAware(false);
                });
        });
    }

    // ---- placement ----

    /** Asks protection plugins through a simulated place event; re-entrant calls are allowed. */
    boolean canBuild(Player player, Block block, ItemStack item) {
        // A nested call made while a check is running returns true without firing another event.
        if (checking) return true;
        checking = true;
        try {
            BlockPlaceEvent event = new BlockPlaceEvent(block, block.getState(), block,
                    item == null ? new ItemStack(Material.SPAWNER) : item,
                    player, true, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(event);
            // Access needs both an uncancelled event and a true canBuild flag; a null item is
            // replaced by a plain spawner stack.
            return !event.isCancelled() && event.canBuild();
        } finally {
            checking = false;
        }
    }

    /**
     * Checked in order: the mine permission if required, then the nosilk bypass, then a pickaxe by
     * material name suffix, then Silk Touch. Example: both tool rules on and an iron pickaxe
     * without Silk Touch gives false.
     */
    boolean canMine(Player player) {
        if (requirePermission && !player.hasPermission("core.stacker.spawner.mine")) return false;
        if (player.hasPermission("core.stacker.spawner.nosilk")) return true;
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (requirePickaxe && !tool.getType().name().endsWith("_PICKAXE")) return false;
        return !requireSilk || tool.containsEnchantment(Enchantment.SILK_TOUCH);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // At MONITOR with ignoreCancelled, this runs only for placements no other plugin
        // cancelled; plain spawners with no type on the item are left alone.
        if (checking || !enabled) return;
        Block block = event.getBlockPlaced();
        if (block.getType() != Material.SPAWNER) return;
        EntityType type = items.readType(event.getItemInHand());
        if (type == null) return; // plain vanilla spawner — not ours to manage
        Player player = event.getPlayer();
        applyType(block, type); // set synchronously so subsequent reads see the right type
        SpawnerData placed = new SpawnerData(SpawnerData.Pos.of(block), type, 1);
        // A record left at this position is deleted so its old amount does not carry over to the
        // new block.
        SpawnerData stale = spawners.get(placed.pos());
        if (stale != null) delete(stale.pos());
        index(placed);
        storage.save(placed);

        boolean sneak = sneakPlacesSeparately && player.isSneaking();
        // The merge target is chosen now, while the sneak state and permission still match the
        // moment of placing.
        SpawnerData target = stackRadius > 0 && !sneak
                && player.hasPermission("core.stacker.spawner.stack")
                ? findNearby(block, type) : null;
        // A copy of the item is kept because the stack in hand changes after placement; the copy
        // is used for the protection check when merging.
        ItemStack proto = event.getItemInHand().clone();
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            // The task stops if the block is gone or the record was replaced or deleted in the
            // meantime; the check compares identity, not equality.
            if (block.getType() != Material.SPAWNER || spawners.get(placed.pos()) != placed) return;
            applyType(block, type);
            // A true result means the placed block was removed into the target; otherwise the
            // block stays as its own single spawner with a hologram.
            if (target != null && foldInto(player, block, placed, target, proto)) return;
            refreshHologram(placed);
            module.particles(block.getLocation().add(.5, .5, .5), "spawner-place");
        });
    }

    /**
     * Scans a cube of side 2r+1 (r = 3 checks 342 blocks) by squared distance, and ties keep the
     * first block found. A spawner with no record gets a temporary, unindexed record of amount 1;
     * foldInto later swaps it for a real one through getOrCreate.
     */
    private SpawnerData findNearby(Block block, EntityType type) {
        SpawnerData best = null;
        double bestDist = Double.MAX_VALUE;
        // closest non-full spawner of the same type within the radius
        for (int dx = -stackRadius; dx <= stackRadius; dx++)
            for (int dy = -stackRadius; dy <= stackRadius; dy++)
                for (int dz = -stackRadius; dz <= stackRadius; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    Block other = block.getRelative(dx, dy, dz);
                    if (other.getType() != Material.SPAWNER || typeAt(other) != type) continue;
                    SpawnerData data = get(other);
                    if (data != null && data.amount() >= maxStack) continue;
                    double dist = dx * dx + dy * dy + dz * dz;
                    if (dist >= bestDist) continue;
                    bestDist = dist;
                    best = data != null ? data : new SpawnerData(SpawnerData.Pos.of(other), type, 1);
                }
        return best;
    }

    private boolean foldInto(Player player, Block placedBlock, SpawnerData placed,
                             SpawnerData target, ItemStack proto) {
        // Checks again because a tick has passed: the player must be online, the target loaded and
        // still the same type, the build allowed, and the real record below maxStack.
        if (!player.isOnline() || !target.pos().isLoaded()) return false;
        Block targetBlock = target.pos().block();
        if (targetBlock == null || typeAt(targetBlock) != placed.type()) return false;
        if (!canBuild(player, targetBlock, proto)) return false; // protection plugins decide
        SpawnerData into = getOrCreate(targetBlock, placed.type());
        if (into.amount() >= maxStack) return false;
        delete(placed.pos());
        // Set to air without physics after the record is deleted, so the removed block leaves no
        // record behind.
        placedBlock.setType(Material.AIR, false);
        into.amount(into.amount() + 1);
        changed(into);
        stacked(player, targetBlock, into, 1);
        return true;
    }

    /**
     * Shows the merge as an action bar line, a chat message, a sound and particles at the block
     * centre.
     */
    private void stacked(Player player, Block block, SpawnerData data, int added) {
        String type = module.mobName(data.type());
        Text.actionBar(player, module.raw("spawner-stacked-actionbar"),
                Text.ph("added", added), Text.ph("amount", data.amount()),
                Text.ph("max", maxStack), Text.phParsed("type", type));
        module.msg(player, "spawner-stacked", Text.ph("added", added), Text.ph("amount", data.amount()),
                Text.ph("max", maxStack), Text.phParsed("type", type));
        module.sound(block.getLocation().add(.5, .5, .5), "spawner-stack");
        module.particles(block.getLocation().add(.5, .5, .5), "spawner-stack");
    }

    // ---- hand stacking and mining ----

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Runs at HIGH without ignoreCancelled, so the egg check also applies to events already
        // cancelled; it also runs for either hand.
        if (!enabled || event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.SPAWNER) return;
        Player player = event.getPlayer();
        ItemStack used = event.getItem();

        // spawn eggs would silently change the stacked type; re-adopt for admins, block for everyone else
        if (blockEggs && used != null && used.getType().name().endsWith("_SPAWN_EGG")) {
            // A creative admin's egg is let through, and on the next tick the record takes the
            // type that the egg gave the block.
            if (player.getGameMode() == GameMode.CREATIVE && player.hasPermission("core.stacker.admin")) {
                Bukkit.getScheduler().runTask(module.plugin(), () -> {
                    SpawnerData data = get(block);
                    EntityType now = typeAt(block);
                    if (data != null && now != null && now != data.type()) {
                        data.type(now);
                        changed(data);
                    }
                });
                return;
            }
            event.setCancelled(true);
            module.msg(player, "spawner-egg-blocked");
            module.sound(player, "error");
            return;
        }
        // From here on only main-hand clicks count, and a click whose block use is denied is
        // ignored.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.useInteractedBlock() == Event.Result.DENY) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        EntityType held = items.readType(hand);
        // Sneaking opens the menu only with an empty hand or a spawner item; any other item
        // returns without cancelling, so vanilla handles the click.
        if (player.isSneaking()) {
            // sneak-use with an empty hand or a spawner item opens the menu
            if (!guiEnabled || !player.hasPermission("core.stacker.spawner.gui")) return;
            if (!hand.isEmpty() && held == null) return;
            event.setCancelled(true);
            EntityType type = typeAt(block);
            if (type == null) { module.msg(player, "spawner-empty"); module.sound(player, "error"); return; }
            if (!canBuild(player, block, hand.isEmpty() ? null : hand)) {
                module.msg(player, "spawner-no-access");
                module.sound(player, "error");
                return;
            }
            new SpawnerMenu(module, this, block, type).open(player);
            return;
        }
        // Without sneaking, stacking needs a spawner item of the block's own type; a different
        // type returns uncancelled so normal placement goes ahead.
        if (held == null) return;
        EntityType type = typeAt(block);
        if (type != held) return;
        event.setCancelled(true);
        if (!player.hasPermission("core.stacker.spawner.stack")) {
            module.msg(player, "no-stack-permission");
            module.sound(player, "error");
            return;
        }
        // A spawner with no record counts as 1.
        SpawnerData existing = get(block);
        // Example: with maxStack 16, a record at 16 is full; the full check comes before the
        // protection event is fired.
        if ((existing == null ? 1 : existing.amount()) >= maxStack) {
            module.msg(player, "spawner-full", Text.ph("max", maxStack));
            module.sound(player, "error");
            return;
        }
        if (!canBuild(player, block, hand)) {
            module.msg(player, "spawner-no-access");
            module.sound(player, "error");
            return;
        }
        SpawnerData data = getOrCreate(block, held);
        // Creative players keep their item; the hand slot is cleared once its last spawner is
        // used.
        if (player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            player.getInventory().setItemInMainHand(hand.getAmount() <= 0 ? null : hand);
        }
        data.amount(data.amount() + 1);
        changed(data);
        player.swingMainHand();
        stacked(player, block, data, 1);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreakCheck(BlockBreakEvent event) {
        // Runs at HIGH, before the MONITOR onBreak. Creative players and players allowed to mine
        // pass. With protectWithoutSilk off the break goes ahead, and onBreak then deletes the
        // record without a drop.
        if (!enabled || checking || event.getBlock().getType() != Material.SPAWNER) return;
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return;
        if (canMine(player)) return;
        if (!protectWithoutSilk) return; // let the break proceed; MONITOR converts it into pure destruction
        if (typeAt(event.getBlock()) == null) return; // empty spawner: nothing to protect
        event.setCancelled(true);
        // The permission message is shown only when the missing permission is the rule that
        // failed; otherwise the tool is blamed.
        module.msg(player, requirePermission && !player.hasPermission("core.stacker.spawner.mine")
                ? "spawner-no-mine-permission" : "spawner-need-silk");
        module.sound(player, "error");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // With ignoreCancelled this sees only breaks that onBreakCheck and other plugins allowed;
        // the record's type wins over the block's.
        if (!enabled || checking) return;
        Block block = event.getBlock();
        if (block.getType() != Material.SPAWNER) return;
        Player player = event.getPlayer();
        SpawnerData.Pos pos = SpawnerData.Pos.of(block);
        SpawnerData data = spawners.get(pos);
        EntityType type = data != null ? data.type() : typeAt(block);
        int amount = data != null ? data.amount() : 1;
        if (type == null || (player.getGameMode() == GameMode.CREATIVE && !creativeDrops)) {
            delete(pos); // creative without drops just discards
            return;
        }
        if (!canMine(player)) {
            // wrong tool or no permission: destroyed without a drop
            delete(pos);
            return;
        }

        if (!dropXp) event.setExpToDrop(0);

        // Example: amount 5 in ONE mode without sneaking gives take 1, so the break is cancelled,
        // the record drops to 4, and one item is given with 4 left.
        int take = (breakMode == BreakMode.ALL || (sneakBreaksAll && player.isSneaking()))
                ? amount : 1;
        // A missing record means amount 1, so an untracked spawner always goes through the
        // full-removal branch.
        if (take < amount && data != null) {
            // decrement mode: cancel destroying the block, hand over one item
            event.setCancelled(true);
            data.amount(amount - take);
            changed(data);
        } else {
            take = amount;
            delete(pos);
        }
        give(player, block.getLocation().add(.5, .5, .5), type, take);
        module.msg(player, "spawner-mined", Text.ph("amount", take),
                Text.phParsed("type", module.mobName(type)), Text.ph("left", amount - take));
        module.sound(block.getLocation().add(.5, .5, .5), "spawner-break");
        module.particles(block.getLocation().add(.5, .5, .5), "spawner-break");
    }

    // ---- explosions ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) { explode(event.blockList()); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) { explode(event.blockList()); }

    /**
     * With protection on, spawners are removed from the blast list and survive; otherwise they
     * stay in the list, their records are deleted, and no spawner item is given.
     */
    private void explode(List<Block> blocks) {
        if (!enabled) return;
        blocks.removeIf(b -> {
            if (b.getType() != Material.SPAWNER) return false;
            if (explosionProtection) return true;
            delete(SpawnerData.Pos.of(b)); // destroyed spawners must not become ghost records
            return false;
        });
    }

    // ---- items shared with the GUI ----

    void give(Player player, Location fallback, EntityType type, int amount) {
        // Splits the amount into full stacks: with a stack size of 64, an amount of 150 gives
        // stacks of 64, 64 and 22. Inventory overflow drops at the player; with no usable player
        // or fallback world the items are not given.
        List<ItemStack> stacks = new ArrayList<>();
        int max = new ItemStack(Material.SPAWNER).getMaxStackSize();
        while (amount > 0) {
            int part = Math.min(max, amount);
            amount -= part;
            stacks.add(items.create(type, part));
        }
        for (ItemStack item : stacks) {
            if (dropToInventory && player != null && player.isOnline()) {
                for (ItemStack leftover : player.getInventory().addItem(item).values())
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            } else if (fallback != null && fallback.getWorld() != null) {
                fallback.getWorld().dropItemNaturally(fallback, item);
            }
        }
    }

    /**
     * Always fills the inventory whatever dropToInventory says, so the player must not be null.
     */
    void giveToInventory(Player player, EntityType type, int amount) {
        int max = new ItemStack(Material.SPAWNER).getMaxStackSize();
        while (amount > 0) {
            int part = Math.min(max, amount);
            amount -= part;
            for (ItemStack leftover : player.getInventory().addItem(items.create(type, part)).values())
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see, and can change, the index directly.
     */
    Map<SpawnerData.Pos, SpawnerData> all() { return spawners; }
}
